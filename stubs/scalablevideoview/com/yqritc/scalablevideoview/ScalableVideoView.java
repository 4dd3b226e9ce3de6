// Stand-in for the ScalableVideoView library's com.yqritc.scalablevideoview.ScalableVideoView: a
// TextureView that plays a MediaPlayer on its surface, scaled to fill the view (centre crop).
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.content.ContentResolver;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /** Created by the first setRawData; null before that and after the view is detached. */
    protected MediaPlayer mMediaPlayer;
    private Surface surface;
    private boolean hasDataSource; // start / seekTo / stop are skipped while the player has no data

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    /** Makes the raw resource the player's data source (the player is reset to idle first).
     *  @throws IOException when the resource is missing or cannot be played. */
    public void setRawData(int resId) throws IOException {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            if (surface != null) mMediaPlayer.setSurface(surface);
        } else {
            mMediaPlayer.reset();
        }
        hasDataSource = false;
        try {
            // android.resource://<package>/<id>: the player opens the raw resource's AssetFileDescriptor
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + getResources().getResourcePackageName(resId) + "/" + resId);
            mMediaPlayer.setDataSource(getContext(), uri);
            hasDataSource = true;
        } catch (RuntimeException e) {
            throw new IOException("cannot play raw resource " + resId, e);
        }
    }

    public void setVolume(float left, float right) {
        if (mMediaPlayer != null) mMediaPlayer.setVolume(left, right);
    }

    public void setLooping(boolean looping) {
        if (mMediaPlayer != null) mMediaPlayer.setLooping(looping);
    }

    /** Prepares the player in the background; the listener is told when it is ready.
     *  @throws IllegalStateException when there is no data source (or the player is not idle). */
    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        if (mMediaPlayer == null || !hasDataSource) throw new IllegalStateException("no data source set");
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.prepareAsync();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null && hasDataSource) mMediaPlayer.seekTo(msec);
    }

    public void start() {
        if (mMediaPlayer != null && hasDataSource) mMediaPlayer.start();
    }

    public void stop() {
        if (mMediaPlayer != null && hasDataSource) mMediaPlayer.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            hasDataSource = false;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mMediaPlayer != null) mMediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (mMediaPlayer != null) scale(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scale(width, height);
    }

    /** Centre crop: the video fills the view, keeping its aspect ratio. */
    private void scale(int videoWidth, int videoHeight) {
        float vw = getWidth(), vh = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || vw <= 0 || vh <= 0) return;
        float sx = videoWidth / vw, sy = videoHeight / vh; // the view stretches the video to its size
        float s = Math.max(1f / sx, 1f / sy);
        Matrix m = new Matrix();
        m.setScale(sx * s, sy * s, vw / 2f, vh / 2f);
        setTransform(m);
    }
}
