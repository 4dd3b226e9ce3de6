/*
 * Barcode scanning screen built on DecoderActivity from the quick_response_code library. When a
 * code is decoded, handleDecode draws the result points, builds a result handler, hides the
 * viewfinder and runs onPause, logs the format, type, time and metadata, and returns the handler's
 * display contents to the caller as "SCAN_RESULT" with RESULT_OK. Pressing back returns
 * RESULT_CANCELED instead.
 */
package com.beltavel.addleads;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.jwetherell.quick_response_code.DecoderActivity;
import com.jwetherell.quick_response_code.result.ResultHandler;
import com.jwetherell.quick_response_code.result.ResultHandlerFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

public class ScanActivity extends DecoderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((AddLeadsApplication)getApplication()).applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("AddLeads","ScanActivity::onDestroy()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("AddLeads","ScanActivity::onResume()");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.v("AddLeads","ScanActivity::onPause()");
    }

    @Override
    protected void showScanner() {
        viewfinderView.setVisibility(View.VISIBLE);
    }

    protected void showResults() {
        viewfinderView.setVisibility(View.GONE);
        // onPause is called directly here, running DecoderActivity's pause handling before the
        // result is sent back.
        onPause();
    }

    @Override
    public void onBackPressed() { //callback when back button ist pressed
        // return from activity without result (call was cancelled)
        setResult(RESULT_CANCELED);
        // The result is set before super.onBackPressed, which finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        drawResultPoints(barcode, result);
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, result);
        handleDecodeInternally(result, resultHandler, barcode);
    }

    // Handler for the results of decoding
    private void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
        showResults();

        Log.v("AddLeads","format: " + rawResult.getBarcodeFormat().toString());
        Log.v("AddLeads","type: " + resultHandler.getType().toString());

        // Timestamp
        Date resultDate = new Date(rawResult.getTimestamp());
        Log.v("AddLeads","time: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(resultDate));

        // Metadata
        Map<ResultMetadataType,Object> metadata = rawResult.getResultMetadata();
        if (metadata != null) {
            StringBuilder metadataText = new StringBuilder(20);
            for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) {
                metadataText.append(entry.getValue()).append('\n');
            }
            if (metadataText.length() > 0) {
                // Drops the trailing newline: two values A and B give "A\nB" rather than "A\nB\n".
                // Nothing is logged when the map is empty.
                metadataText.setLength(metadataText.length() - 1);
                Log.v("AddLeads","meta: " + metadataText);
            }
        }

        String contents = resultHandler.getDisplayContents().toString();

        Log.v("AddLeads","contents: " + contents);

        // The launching intent is reused as the result data, so the caller gets its own extras
        // back along with SCAN_RESULT.
        Intent intent = getIntent();
        intent.putExtra("SCAN_RESULT", contents);
        setResult(RESULT_OK, intent);
        finish();
    }
}
