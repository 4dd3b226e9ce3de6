// Stand-in for ML Kit's com.google.mlkit.vision.text.Text: recognized text as blocks of lines.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {

    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = Collections.unmodifiableList(blocks);
    }

    /** All blocks' text, one block after another, separated by a line break. */
    public String getText() {
        return join(blocks);
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    private static String join(List<?> parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(p instanceof TextBlock ? ((TextBlock) p).getText() : ((Line) p).getText());
        }
        return sb.toString();
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }

        /** The block's lines, separated by a line break. */
        public String getText() {
            return join(lines);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
