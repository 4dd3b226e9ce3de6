package com.beltavel.addleads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.Utils;

import java.util.ArrayList;

/**
 * Lists the lead forms that suit the current lead type and starts the matching capture screen for
 * the tapped one. Whenever the screen resumes, it also uploads stored leads if the user was logged
 * in.
 */
public class ChooseLeadTemplateActivity extends Activity implements AdapterView.OnItemClickListener, OnTaskCompleted
{
	public static final int REQUESTCODE_CAPTURE_LEAD = 4943793;
	public static final int RESULT_STRAIGHT_BACK_TO_MAINMENU = 5235;
	/**
	 * Set in onCreate so that the posted Runnables can hand this activity to Utils.showProgress.
	 */
	protected static ChooseLeadTemplateActivity instance;

	private ProgressDialog progress;
	private ArrayList<LeadForm> leadForms = new ArrayList<LeadForm>();
	private ArrayList<String> leadFormsTitles = new ArrayList<String>();
	private SessionHandler session;
	private boolean isSpeedlead = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication)getApplication()).applyTheme(this);

		// call superclass method
		super.onCreate(savedInstanceState);

		// Force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		instance = this;
		
		setContentView(R.layout.activity_choose_lead_template);
		Log.i("AddLeads", "ChooseLeadTemplateActivity::onCreate()");
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isSpeedlead")) {
			isSpeedlead = getIntent().getExtras().getBoolean("isSpeedlead");
		}
		
		// Get a reference to the session handler for this activity.
		session = SessionHandler.getInstance(this);

		// Get the lead forms and the listview for the template entries
		ListView templateList = findViewById(R.id.template_list); 
		// A form is shown if it is flagged for both types, for neither type, or for the active
		// type. For example, standardLead=true with speedLead=false appears only when isSpeedlead
		// is false.
		for (LeadForm form : session.generatedLeadForms) {
        	// Show this form if it is usable for both or neither lead type, or if it matches the current lead type
        	boolean showDependingOnType = (form.standardLead && form.speedLead) || (!form.standardLead && !form.speedLead);
        	showDependingOnType |= !isSpeedlead && form.standardLead;
        	showDependingOnType |= isSpeedlead && form.speedLead;
        	if (showDependingOnType) {
        		leadForms.add(form);
        		// Kept parallel to leadForms, so a list position is also a valid index into
        		// leadForms.
        		leadFormsTitles.add(form.displayStringLong + " ("+form.languageFullName+")");
        	}
		}
		
		ArrayAdapter<String> templates_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, leadFormsTitles);
		templateList.setAdapter(templates_adapter);
		templateList.setOnItemClickListener(this);
	}
	
	/**
	 * Handles a click on one of the template list items.
	 * 
	 * @param parent the adapterview
	 * @param view the tapped view
	 * @param position the row which has been tapped on 
	 * @param id the id of the thing which has been tapped on
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This index works only because the adapter was built from leadFormsTitles in the same
		// order as leadForms.
		Log.v("ChooseLeadTemplate", "Clicked item at "+position+", leadform name is "+leadForms.get(position).displayStringLong);
		
		// Create the lead capture activity depending on the lead type
		Intent intent;
		if (isSpeedlead) {
			intent = new Intent(this, ScanSpeedleadActivity.class);
		} else {
			intent = new Intent(this, NewLeadActivity.class);
		}
		
		// Tell the new activity which template is to be used, and which language the lead will have, which is given by selecting a template
		intent.putExtra("chosenTemplateId", leadForms.get(position).leadFormId);
		intent.putExtra("chosenTemplateLanguage", leadForms.get(position).languageCode);
		
		// Start the capture activity and wait for its result.
		startActivityForResult(intent, REQUESTCODE_CAPTURE_LEAD);
	}
	
	/**
	 * Hiding the progress dialog is posted through runOnUiThread, so it runs on the UI thread
	 * whichever thread delivers this callback.
	 */
	@Override
	public void onTaskCompleted(final SessionHandler.RequestType task, String result, Object payload) {
		Log.v("AddLeads", "ChooseLeadTemplateActivity::onTaskCompleted()");
		
		// Stop the progress bar
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress = Utils.showProgress(instance, progress, false, task);
			}
		});
		
		// If no result was specified, don't use it.
		if (result == null)
			return;

		// Remember we had a valid login
		if (result.startsWith("returnCode = 200")) {
			// Any 200 reply refreshes the login timestamp, whatever the task type, and this
			// happens before the 450 check.
			session.setLastManualLoginTimestamp(Utils.getTimeStamp());
		}

		// If the access was not allowed, close this screen.
		if (result.startsWith("returnCode = 450")) {
			// A 450 reply closes the screen before any save-lead message is shown.
			finish();
			return;
		}

		if (task == SessionHandler.RequestType.saveLead) {
			LeadData lead = (LeadData) payload;
			// Handle all cases of the "saveLead" type
			if (result.startsWith("returnCode = 200")) {
				Utils.note(this, getResources().getString(R.string.save_lead_online_success)+ " \"" + lead.getDisplayName() + "\"");
			} else {
				// Shows the result after its first colon, or all of it when it has none.
				Utils.note(this, getResources().getString(R.string.save_lead_online_failure) + " \"" + lead.getDisplayName() + "\": " + result.substring(result.indexOf(':') + 1));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Let the parent methods do their work.
		super.onActivityResult(requestCode, resultCode, data);

		// If the user needs to go straight back to the main menu, close this screen too.
		if (resultCode == RESULT_STRAIGHT_BACK_TO_MAINMENU) { 
			// Reacts to this code from any child activity, so one child can close the whole chain
			// back to the main menu.
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		Log.v("AddLeads", "ChooseLeadTemplateActivity::onResume()");

		// call superclass method
		super.onResume();
		
		// This also runs right after onCreate, so a filter that leaves no forms closes the screen
		// at once.
		if (leadForms.size() <= 0) {
			Utils.note(this, getString(R.string.no_lead_forms_detected));
			finish();
		} else {
			// Refresh the session data
			session = SessionHandler.getInstance(this);
			
			// If the session data says we have a valid login, perform sync tasks.
			performSyncTasks();
		}
	}

	/**
	 * If there is any internet connection, then this will perform some sync tasks like uploading the current leads.
	 */
	private void performSyncTasks() {
		Log.v("AddLeads", "ChooseLeadTemplateActivity::performSyncTasks()");

		// If we were logged in, then sync all leads to the API
		if (session.getWasLoggedIn()) {
			Log.v("AddLeads", "User was logged in.");
			if (session.isNetworkAvailable()) {
				Log.v("AddLeads", "Network is available.");
				// Sync all leads to the server and show a progress bar if some leads are transferred.
				if (session.syncAllLeads(this) > 0) { 
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress = Utils.showProgress(instance, progress, true, SessionHandler.RequestType.saveLead);
						} 
					});
				}
			}
		}
	}
}
