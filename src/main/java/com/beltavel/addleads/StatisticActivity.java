/*
 * Shows the event statistics as HTML in a web view with JavaScript enabled. onCreate opens a
 * loading dialog and asks the session for the statistics of the current event. onTaskCompleted
 * closes that dialog; on a 200 code it renders the payload's html field, and any other outcome
 * either shows the error before closing the screen or simply closes it.
 */
package com.beltavel.addleads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.beltavel.addleads.utils.Utils;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StatisticActivity extends Activity implements OnTaskCompleted {

	SessionHandler session;
	ProgressDialog progress;
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statistic);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		webview = findViewById(R.id.statistic_webview);
		webview.setWebChromeClient(new WebChromeClient());
		webview.getSettings().setJavaScriptEnabled(true);

		progress = Utils.getLoadingDialog(this);
		progress.show();

		session = SessionHandler.getInstance(this);
		session.getStatistic(this, session.getEventId());
	}

	@Override
	public void onTaskCompleted(RequestType requestType, String errorMessage, Object result) {
		progress.dismiss();

		// A null message and a 450 code both close the screen without any note.
		if (errorMessage == null || errorMessage.startsWith("returnCode = 450")) {
			finish();
			return;
		}

		if (requestType == RequestType.statistic) {
			if (errorMessage.startsWith("returnCode = 200")) {
				// The payload is parsed again from its string form, so it must print as a JSON
				// object containing an html field.
				JSONObject json = (JSONObject) JSONValue.parse(result.toString());
				String stats = json.getString("html");
				// With a null base URL, the HTML loads with no base for resolving relative links.
				webview.loadDataWithBaseURL(null, stats, "text/html", "UTF-8", null);
			} else {
				Utils.note(this, errorMessage);
				finish();
			}
		}
	}
}
