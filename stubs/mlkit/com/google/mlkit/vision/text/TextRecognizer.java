// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer: reads an image's text with
// Debian's tesseract-ocr (binary path: system property "addleads.tesseract", else /usr/bin/tesseract).
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class TextRecognizer {

    TextRecognizer() {
    }

    /** Recognizes the image's text in the background; lines become Text lines, blank lines
     *  separate blocks. A missing tesseract or a non-zero exit reaches the failure listeners. */
    public Task<Text> process(final InputImage image) {
        return new Task<>(new Callable<Text>() {
            @Override
            public Text call() throws Exception {
                // The text comes from an external tesseract process instead of ML Kit's on-device
                // model, so results, speed and errors follow that program.
                return parse(runTesseract(image));
            }
        });
    }

    private static String runTesseract(InputImage image) throws IOException, InterruptedException {
        File in = File.createTempFile("ocr", ".img");
        File err = File.createTempFile("ocr", ".err");
        try {
            try (InputStream src = image.openInputStream(); OutputStream dst = new FileOutputStream(in)) {
                copy(src, dst);
            }
            String binary = System.getProperty("addleads.tesseract", "/usr/bin/tesseract");
            Process p = new ProcessBuilder(binary, in.getAbsolutePath(), "stdout")
                    .redirectError(err).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stdout = p.getInputStream()) {
                copy(stdout, out);
            }
            // A run that takes longer than 120 seconds is killed and fails the task with an
            // IOException.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (p.exitValue() != 0) {
                throw new IOException("tesseract exited with " + p.exitValue() + ": "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.delete();
            err.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Blocks are split only at blank lines of tesseract's output, and form feeds count as line
     * breaks; ML Kit groups blocks by its own layout analysis.
     */
    static Text parse(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String raw : output.replace("\f", "\n").split("\r?\n", -1)) {
            String line = raw.trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines.clear();
            }
        }
        if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines));
        return new Text(blocks);
    }
}
