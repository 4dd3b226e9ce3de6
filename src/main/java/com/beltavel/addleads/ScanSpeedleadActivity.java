/*
 * Scans a barcode through the inherited decoder, turns each new code into a lead built from the
 * template the caller chose, stores that lead offline at once and, when the network is up, asks
 * the session for ticket data to fill it in. handleDecode feeds scanBarcodeSuccess, and the state
 * it returns picks a progress dialog, a success dialog or a duplicate note. The session's answer
 * comes back through onTaskCompleted, which saves the enriched or flagged lead and hands off to
 * apiReturned. A shared scheduler queues a delayed lead sync on every resume and closes the
 * success dialog after a fixed number of seconds. currentLeadData and scannedBarcode carry one
 * scan across these steps.
 */
package com.beltavel.addleads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.beltavel.addleads.utils.Utils;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.jwetherell.quick_response_code.DecoderActivity;
import com.jwetherell.quick_response_code.result.ResultHandler;
import com.jwetherell.quick_response_code.result.ResultHandlerFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

public class ScanSpeedleadActivity extends DecoderActivity implements OnTaskCompleted {

	/**
	 * A single pool of four threads is shared by every instance of this screen, and both scheduled
	 * tasks run on it rather than on the UI thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
	/**
	 * Pending auto-close of the success dialog, kept so that a newer success message can cancel
	 * the earlier countdown.
	 */
	private ScheduledFuture scheduledTask = null;
	/**
	 * Pending delayed sync, replaced on each resume and cancelled in onDestroy.
	 */
	private ScheduledFuture scheduledSync = null;
	SessionHandler session;
	ProgressDialog progress;
	LeadData currentLeadData;
	private LeadForm chosenTemplate;
	/**
	 * Set by showSuccessMessage and cleared in onPause; the OK button and the hide task both read
	 * it.
	 */
	private AlertDialog successDialog = null;
	/**
	 * The last scanned code, set by scanBarcodeSuccess and shown in the message for a lead that
	 * has no ticket data yet.
	 */
	private String scannedBarcode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);

		// The theme is applied before super.onCreate so that it takes effect on the views the
		// layout inflates.
		super.onCreate(savedInstanceState);

		Log.v("AddLeads", "ScanSpeedleadActivity::onCreate()");

		setContentView(R.layout.activity_scan_speedlead);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		session = SessionHandler.getInstance(this);
		// The screen must be started with both template extras, because getExtras() is used
		// without a null check.
		String chosenTemplateId = getIntent().getExtras().getString("chosenTemplateId");
		String chosenTemplateLanguage = getIntent().getExtras().getString("chosenTemplateLanguage");
		// This template supplies the language and form id of every lead that
		// generateLeadForBarcode builds.
		chosenTemplate = session.getLeadFormById(chosenTemplateId, chosenTemplateLanguage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared scheduler must not run this screen's sync once it is gone.
		if (scheduledSync != null)
			scheduledSync.cancel(true);
		Log.v("AddLeads", "ScanSpeedleadActivity::onDestroy()");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.v("AddLeads", "ScanSpeedleadActivity::onResume()");

		// trigger synchronization on start - in 1000 milliseconds...
		if (scheduledSync != null) {
			// Only a sync that is still waiting (delay above zero) is cancelled, so at most one
			// stays queued; a sync that is due or already running is left alone.
			long remainingTime = scheduledSync.getDelay(TimeUnit.MILLISECONDS);
			if (remainingTime > 0)
				scheduledSync.cancel(true);
		}
		// Each resume, including the ones the dialogs trigger after a scan, queues a sync one
		// second later.
		scheduledSync = scheduler.schedule(syncTask, 1000, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onPause() {
		Log.v("AddLeads", "ScanSpeedleadActivity::onPause()");

		// Because showResults also calls this method, any open progress or success dialog closes
		// as soon as a new scan result arrives.
		if (progress != null)
			progress.dismiss();

		if (successDialog != null) {
			successDialog.dismiss();
			successDialog = null;
		}

		super.onPause();
	}

	@Override
	protected void showScanner() {
		// Shows the viewfinder again after showResults has hidden it.
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the viewfinder and calls onPause directly, so that open dialogs close before the
	 * result is handled.
	 */
	protected void showResults() {
		viewfinderView.setVisibility(View.GONE);
		onPause();
	}

	@Override
	public void onBackPressed() {
		// Sets the result code the caller reads before this screen closes.
		setResult(ChooseLeadTemplateActivity.RESULT_STRAIGHT_BACK_TO_MAINMENU);
		super.onBackPressed();
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		drawResultPoints(barcode, result);

		// The handler built from the raw result supplies the type and the display text that the
		// internal step reads.
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, result);
		handleDecodeInternally(result, resultHandler, barcode);
	}

	private void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
		// Runs first, so the scanner is hidden and earlier dialogs are gone before any new one
		// opens.
		showResults();

		CharSequence format = rawResult.getBarcodeFormat().toString();
		Log.v("AddLeads", "format: " + format);

		String type = resultHandler.getType().toString();
		Log.v("AddLeads", "type: " + type);

		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		CharSequence formattedTime = formatter.format(new Date(rawResult.getTimestamp()));
		Log.v("AddLeads", "time: " + formattedTime);

		Map<ResultMetadataType, Object> metadata = rawResult.getResultMetadata();
		if (metadata != null) {
			StringBuilder metadataText = new StringBuilder(20);
			for (Map.Entry<ResultMetadataType, Object> entry : metadata.entrySet()) {
				metadataText.append(entry.getValue()).append('\n');
			}
			if (metadataText.length() > 0) {
				// Drops the newline left after the last entry; for example, two values give "a\nb"
				// rather than "a\nb\n".
				metadataText.setLength(metadataText.length() - 1);
				Log.v("AddLeads", "meta: " + metadataText);
			}
		}

		CharSequence displayContents = resultHandler.getDisplayContents();
		Log.v("AddLeads", "contents: " + displayContents.toString());

		// Only the display text is used as the barcode; the format, type, time and metadata above
		// are only logged.
		Utils.SPEEDLEAD_BARCODE_STATES result = scanBarcodeSuccess(displayContents.toString());
		// A request is in flight, and this dialog stays open until apiReturned dismisses it.
		if (result == Utils.SPEEDLEAD_BARCODE_STATES.BARCODE_VALIDATING) {
			progress = new ProgressDialog(this);
			progress.setTitle(getResources().getString(R.string.speedlead_scan_progress_title));
			progress.setMessage(getResources().getString(R.string.speedlead_scan_progress_description));
			progress.show();
		} else if (result == Utils.SPEEDLEAD_BARCODE_STATES.BARCODE_TOO_SHORT) {
			// alert
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.scan_error)
					.setMessage(getString(R.string.barcode_incomplete)).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onResume();
						}
					}).show();
		} else if (result == Utils.SPEEDLEAD_BARCODE_STATES.NETWORK_NOT_AVAILABLE) {
			// With no network the lead is already stored offline, so the message shows only the
			// barcode and scanning resumes.
			showSuccessMessage(getSuccessfulScanMessage(false));
			onResume();
		} else if (result == Utils.SPEEDLEAD_BARCODE_STATES.DUPLICATE_DETECTED) {
			// A code that was already saved creates no new lead; a note is shown and scanning
			// resumes.
			Utils.note(this, getResources().getString(R.string.lead_barcode_exists));
			onResume();
		}
	}

	/**
	 * Reads a field of the current lead, using the lead's own form and language. When that field's
	 * form element has a non-empty value map, the mapped label is returned instead of the stored
	 * value; for example, a stored "mr" with the map {mr: "Mr."} gives "Mr.". The result is null
	 * when the lead lacks the field or when the stored value is not a key of the map.
	 */
	private String getValueFromLead(String fieldKey) {
		LeadForm form = session.getLeadFormById(currentLeadData.usedLeadFormId, currentLeadData.language);
		String value = currentLeadData.dataContact.get(fieldKey);
		if (value == null)
			return null;
		FormElements elem = form.getFormElementsForKey(fieldKey);
		if (elem.fieldValues == null || elem.fieldValues.size() <= 0)
			return value;
		return elem.fieldValues.get(value);
	}

	/**
	 * With saved false, only the barcode is appended. Otherwise the method builds "salutation
	 * lastname, company", falls back to the company alone when either name part is empty, and puts
	 * the sector on its own line. For example, Mr./Smith/Acme/IT gives "<success>\n\nMr. Smith,
	 * Acme\nIT".
	 */
	public String getSuccessfulScanMessage(boolean saved) {
		String msg = getResources().getString(R.string.speedlead_scan_success) + "\n";
		if (!saved) {
			return msg + "\nBarcode: " + scannedBarcode;
		}
		String salutation = getValueFromLead("salutation");
		String lastname = getValueFromLead("lastname");
		String company = getValueFromLead("company");
		String sector = getValueFromLead("sector");
		if (salutation == null || salutation.equals("") || lastname == null || lastname.equals("")) {
			if (!(company == null || company.equals("")))
				msg += "\n" + company;
		} else {
			msg += "\n" + salutation + " " + lastname;
			if (!(company == null || company.equals("")))
				msg += ", " + company;
		}
		msg += sector == null || sector.equals("") ? "" : ("\n" + sector);
		return msg;
	}

	/**
	 * The duplicate check comes first, so a code that was already saved never creates a second
	 * lead. The new lead is stored offline before any network call, so it is kept even if no
	 * response ever arrives.
	 */
	public Utils.SPEEDLEAD_BARCODE_STATES scanBarcodeSuccess(String scannedBarCode) {
		scannedBarcode = scannedBarCode;

		boolean alreadySaved = session.checkBarcodeWasSavedAlready(scannedBarcode);
		if (alreadySaved)
			return Utils.SPEEDLEAD_BARCODE_STATES.DUPLICATE_DETECTED;

		currentLeadData = generateLeadForBarcode(scannedBarcode);
		saveLeadOffline(currentLeadData, false);

		if (session.isNetworkAvailable()) {
			Log.v("SpeedLeadActivity", "scanBarcodeSuccess() retrieving ticket info...");
			// This screen is passed as the listener, and onTaskCompleted handles the scanTicket
			// reply.
			session.retrieveTicketInfo(this, scannedBarCode);
			return Utils.SPEEDLEAD_BARCODE_STATES.BARCODE_VALIDATING;
		} else {
			Log.v("SpeedLeadActivity", "scanBarcodeSuccess() network is not available, saving lead for later.");
			return Utils.SPEEDLEAD_BARCODE_STATES.NETWORK_NOT_AVAILABLE;
		}
	}

	private void saveLeadOffline(LeadData lead, boolean invalidTicket) {
		// The flag is written on every save, so a later save with false replaces an earlier
		// invalid mark.
		lead.setScanInvalidTicket(invalidTicket);
		session.saveLeadOffline(lead);
	}

	private LeadData generateLeadForBarcode(String barcodeRaw) {
		// create new speedlead
		LeadData lead = new LeadData(Utils.getTimeStamp() + "", Utils.getTimeStamp() + "", "", "",
				null, null, chosenTemplate.languageCode, session.getInstanceId(), session.getEventId(),
				session.getDataVersion(), chosenTemplate.leadFormId, null);

		lead.setScannedBarcode(barcodeRaw);

		lead.leadType = "Quicklead";
		lead.setOwner(session.getLastUsername());

		return lead;
	}

	/**
	 * Closes the progress dialog and then acts on the message. A null or empty message shows the
	 * full lead details. A 517 code shows only the barcode. Any other message shows the text
	 * between its first and second colon in a blocking alert. Every path resumes scanning, but the
	 * alert path does so only once OK is pressed.
	 */
	protected void apiReturned(String errorMessage) {
		if (progress != null)
			progress.dismiss();

		if (errorMessage == null || errorMessage.equals("")) {
			// success
			showSuccessMessage(getSuccessfulScanMessage(true));
			onResume();
		} else if (errorMessage.startsWith("returnCode = 517")) {
			showSuccessMessage(getSuccessfulScanMessage(false));
			onResume();
		} else {
			// error message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(getResources().getString(R.string.speedlead_api_returned_title));
			builder.setMessage(errorMessage.split(":")[1]);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onResume();
				}
			});
			builder.show();
		}
	}

	protected void showSuccessMessage(String message) {
		Log.v("AddLeads", "Showing success message \"" + message + "\" for 3s.");

		successDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.success))
				.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						successDialog.dismiss();
					}
				}).show();

		// An earlier countdown that has not finished is cancelled, so it cannot close this newer
		// dialog early.
		if (scheduledTask != null && !scheduledTask.isDone())
			scheduledTask.cancel(true);

		// After Utils.SCAN_SUCCESS_MESSAGE_HIDE_SECONDS seconds, the hide task closes the dialog
		// if it is still showing.
		scheduledTask = scheduler.schedule(hideSuccessMessageTask, Utils.SCAN_SUCCESS_MESSAGE_HIDE_SECONDS, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unused")
	public void abortClicked(View v) {
		// Leaves the same way as the back key and sets the same result code.
		onBackPressed();
	}

	// Background tasks: lead synchronization and auto-dismissal of the success dialog
	Runnable syncTask = new Runnable() {

		@Override
		public void run() {
			performSyncTasks();
		}
	};
	Runnable hideSuccessMessageTask = new Runnable() {

		@Override
		public void run() {
			// This task runs on a scheduler thread, so the dismissal is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The null check is needed because onPause may have cleared the field before
					// the task fires.
					if (successDialog != null && successDialog.isShowing())
						successDialog.dismiss();
				}
			});
		}
	};

	/**
	 * Syncs stored leads only when the user was logged in and the network is available; the
	 * returned count is only logged. Runs on a scheduler thread.
	 */
	private void performSyncTasks() {
		Log.v("AddLeads", "ScanSpeedleadActivity::performSyncTasks()");

		if (session.getWasLoggedIn()) {
			Log.v("AddLeads", "User was logged in.");

			if (session.isNetworkAvailable()) {
				Log.v("AddLeads", "Network is available.");

				// sync leads
				int count = session.syncAllLeads(this);
				Log.v("AddLeads", "Syncing " + count + " leads.");
			}
		}
	}

	@Override
	public void onTaskCompleted(RequestType requestType, String errorMessage, Object payload) {
		Log.v("AddLeads", "ScanSpeedleadActivity::onTaskCompleted()");

		progress = Utils.showProgress(this, null, progress, false, requestType);

		JSONObject jsonLead = null;
		if (payload instanceof JSONObject)
			jsonLead = (JSONObject) payload;

		// A null message ends handling here and the payload is ignored; a 450 code closes the
		// screen.
		if (errorMessage == null) {
			return;
		} else if (errorMessage.startsWith("returnCode = 450")) {
			finish();
			return;
		}

		// On 200, the ticket's scannedData is merged into the lead, the lead is saved as valid and
		// the full message is shown. On 517, the stored lead is left unchanged and only the
		// barcode is shown. Any other code saves the lead flagged as an invalid ticket and shows
		// the error.
		if (requestType == RequestType.scanTicket) {
			// updating lead with jeton data
			if (errorMessage.startsWith("returnCode = 200")) {
				JSONObject scanResult = jsonLead.getJSONObject("scannedData");
				Utils.expandTicketScanningResult(scanResult, currentLeadData);
				saveLeadOffline(currentLeadData, false);
				apiReturned(null);
			} else if (errorMessage.startsWith("returnCode = 517")) {
				apiReturned(errorMessage);
			} else {
				saveLeadOffline(currentLeadData, true);
				apiReturned(errorMessage);
			}
		}

		// The payload here is the cached lead; on failure, the text after the first colon of the
		// message is appended to the note.
		if (requestType == RequestType.saveLead) {
			LeadData cachedLead = (LeadData) payload;
			if (errorMessage.startsWith("returnCode = 200")) {
				Utils.note(this, getResources().getString(R.string.save_lead_online_success) + " \""
						+ cachedLead.getDisplayName() + "\"");
			} else {
				Utils.note(this, getResources().getString(R.string.save_lead_online_failure) + " \""
						+ cachedLead.getDisplayName() + "\": " + errorMessage.substring(errorMessage.indexOf(':') + 1));
			}
		}
	}
}
