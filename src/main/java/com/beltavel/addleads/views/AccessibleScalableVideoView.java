/*
 * Adds null checks on the inherited media player field, so callers can ask whether a player
 * exists, and isPlaying reports false instead of delegating while no player is assigned.
 */
package com.beltavel.addleads.views;

import android.content.Context;
import android.util.AttributeSet;

import com.yqritc.scalablevideoview.ScalableVideoView;

public class AccessibleScalableVideoView extends ScalableVideoView {
    public AccessibleScalableVideoView(Context context) {
        super(context);
    }

    public AccessibleScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibleScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isMediaPlayerAvailable() {
        return mMediaPlayer != null;
    }

    @Override
    public boolean isPlaying() {
        // The check short-circuits, so the superclass is consulted only once a player is set.
        return mMediaPlayer != null && super.isPlaying();
    }
}
