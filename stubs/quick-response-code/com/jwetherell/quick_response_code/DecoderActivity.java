// Stand-in for the quick_response_code library's DecoderActivity: an Activity base class that opens
// the back camera while resumed, decodes its preview frames with zxing core on a worker thread and
// hands each hit to handleDecode(Result, Bitmap) on the UI thread.
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DecoderActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "DecoderActivity";

    /** The layout's "viewfinder_view"; a detached placeholder View when the layout has none. */
    protected View viewfinderView;
    /** The open camera while resumed, else null. */
    protected Camera camera;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private ExecutorService worker;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private volatile boolean scanning;
    private volatile boolean decoding;
    private int generation;
    private int previewWidth, previewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF,
                BarcodeFormat.CODABAR));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        findViews();
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void findViews() {
        View vf = id("viewfinder_view") != 0 ? findViewById(id("viewfinder_view")) : null;
        if (vf != null || viewfinderView == null) viewfinderView = vf != null ? vf : new View(this);
        View preview = id("preview_view") != 0 ? findViewById(id("preview_view")) : null;
        if (preview instanceof ViewGroup && surfaceHolder == null) {
            SurfaceView surfaceView = new SurfaceView(this);
            ((ViewGroup) preview).addView(surfaceView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewfinderView == null) findViews();
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "camera unavailable", e);
            }
            if (camera != null) {
                try {
                    Camera.Parameters p = camera.getParameters();
                    List<String> modes = p.getSupportedFocusModes();
                    if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(p);
                    }
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    previewWidth = size.width;
                    previewHeight = size.height;
                    camera.setDisplayOrientation(90);
                } catch (RuntimeException e) {
                    Log.w(TAG, "camera parameters", e);
                }
                camera.setPreviewCallback(this);
                startPreview();
            }
        }
        generation++;
        scanning = true;
        showScanner();
    }

    @Override
    protected void onPause() {
        scanning = false;
        generation++;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (worker != null) worker.shutdownNow();
        super.onDestroy();
    }

    private void startPreview() {
        if (camera == null || !hasSurface) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null) camera.stopPreview();
    }

    /** Shows the scanner UI; called on every resume. */
    protected void showScanner() {
        if (viewfinderView != null) viewfinderView.setVisibility(View.VISIBLE);
    }

    /** Receives each preview frame (NV21); one frame at a time is decoded on the worker thread. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (!scanning || decoding || data == null || worker == null || worker.isShutdown()) return;
        int w = previewWidth, h = previewHeight;
        if (w <= 0 || h <= 0 || data.length < w * h) return;
        decoding = true;
        final int gen = generation;
        final int width = w, height = h;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeFrame(data, width, height, gen);
                } finally {
                    decoding = false;
                }
            }
        });
    }

    private void decodeFrame(byte[] data, int width, int height, final int gen) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = decode(source);
        if (result == null) { // portrait use: the code may lie across the landscape frame
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - 1 - y] = data[y * width + x];
            source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
            result = decode(source);
        }
        if (result == null) return;
        final Result hit = result;
        final Bitmap bitmap = toBitmap(source);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!scanning || gen != generation) return;
                scanning = false;
                handleDecode(hit, bitmap);
            }
        });
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** A grey picture of the frame at full size (the result points' coordinates), or null. */
    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        try {
            byte[] lum = source.getMatrix();
            int w = source.getWidth(), h = source.getHeight();
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | ((lum[i] & 0xFF) * 0x010101);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Called on the UI thread with each decoded code and the frame it came from (may be null). */
    public abstract void handleDecode(Result result, Bitmap barcode);

    /** Marks the points where the code was found on the frame picture (if any). */
    protected void drawResultPoints(Bitmap barcode, Result rawResult) {
        ResultPoint[] points = rawResult != null ? rawResult.getResultPoints() : null;
        if (barcode == null || !barcode.isMutable() || points == null) return;
        Canvas canvas = new Canvas(barcode);
        Paint paint = new Paint();
        paint.setColor(0xC000D000);
        paint.setStrokeWidth(4f);
        for (int i = 0; i < points.length; i++) {
            if (points[i] == null) continue;
            canvas.drawCircle(points[i].getX(), points[i].getY(), 6f, paint);
            if (points.length == 2 && i == 1 && points[0] != null)
                canvas.drawLine(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), paint);
        }
    }
}
