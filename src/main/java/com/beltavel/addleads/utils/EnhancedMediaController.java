package com.beltavel.addleads.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * A MediaController that belongs to one frame: it is always anchored to that frame, whichever
 * view a VideoView or a caller passes as anchor, and it shows only while the frame is on screen,
 * so it is neither placed over another view nor shown for a closing screen.
 */
public class EnhancedMediaController extends MediaController {

    private final FrameLayout frame;

    public EnhancedMediaController(Context context, FrameLayout frame) {
        super(context);
        this.frame = frame;
    }

    @Override
    public void setAnchorView(View view) {
        // The super constructor does not call this, so frame is set when it runs; a null frame
        // falls back to the given view.
        super.setAnchorView(frame != null ? frame : view);
    }

    @Override
    public void show(int timeout) {
        if (frame == null || frame.isShown()) {
            super.show(timeout);
        }
    }
}
