package com.beltavel.addleads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beltavel.addleads.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user draw a signature or a sketch with a finger. The "signaturePath" or the
 * "sketchPath" extra names the file; save writes the drawing there as PNG (black lines on white)
 * and returns RESULT_OK. Cancel and back return RESULT_CANCELED and write nothing.
 */
public class CaptureSignatureActivity extends Activity {

	private String savePath;
	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_signature);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Log.v("AddLeads", "CaptureSignatureActivity::onCreate()");

		// A signature path wins when both extras are given.
		boolean isSketch = false;
		savePath = getIntent().getStringExtra("signaturePath");
		if (savePath == null) {
			savePath = getIntent().getStringExtra("sketchPath");
			isSketch = savePath != null;
		}
		if (savePath == null) {
			Log.e("AddLeads", "CaptureSignatureActivity started without signaturePath or sketchPath");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		TextView title = findViewById(R.id.capture_signature_title);
		title.setText(isSketch ? R.string.capture_sketch_title : R.string.capture_signature_title);

		signatureView = findViewById(R.id.capture_signature_view);
	}

	public void saveSignature(View view) {
		// An empty drawing is not saved; the user is asked to draw or cancel.
		if (!signatureView.hasDrawing()) {
			Utils.note(this, getString(R.string.capture_signature_empty));
			return;
		}
		try (FileOutputStream out = new FileOutputStream(savePath)) {
			signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("AddLeads", "CaptureSignatureActivity: writing " + savePath + " failed: " + e);
			Utils.note(this, getString(R.string.capture_signature_save_failed));
			return;
		}
		Log.v("AddLeads", "CaptureSignatureActivity: saved drawing to " + savePath);
		setResult(RESULT_OK);
		finish();
	}

	public void clearSignature(View view) {
		signatureView.clear();
	}

	public void cancelSignature(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancelSignature(null);
	}

	/**
	 * A white area that records finger strokes as one Path. The layout names it as
	 * view class="com.beltavel.addleads.CaptureSignatureActivity$SignatureView", which needs it
	 * public with the (Context, AttributeSet) constructor.
	 */
	public static class SignatureView extends View {

		/**
		 * Size of the saved image when the view has not been laid out yet.
		 */
		private static final int FALLBACK_WIDTH = 800, FALLBACK_HEIGHT = 400;

		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean drawn = false;

		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()));
			setBackgroundColor(Color.WHITE);
		}

		public boolean hasDrawing() {
			return drawn;
		}

		void clear() {
			path.reset();
			drawn = false;
			invalidate();
		}

		/**
		 * The drawing at the view's size, on white.
		 */
		Bitmap getBitmap() {
			int width = getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
			int height = getHeight() > 0 ? getHeight() : FALLBACK_HEIGHT;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(event.getX(), event.getY());
					// a tap alone leaves a dot
					path.lineTo(event.getX() + 0.1f, event.getY() + 0.1f);
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// the points batched since the last event first, so fast strokes keep their shape
					for (int i = 0; i < event.getHistorySize(); i++) {
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					path.lineTo(event.getX(), event.getY());
					break;
				default:
					return false;
			}
			drawn = true;
			invalidate();
			return true;
		}
	}
}
