/*
 * Runs the app's main menu, the screen that ties login state, background sync and the cached
 * lead-form data together. onCreate stores the device id and language in the shared
 * SessionHandler, wires the floating buttons and shows any cached branding logo. If a data version
 * is stored, onCreate also rebuilds lead forms and mail templates from getData.json. Each onResume
 * checks login, starts session requests for statistics, lead sync, branding, version and a
 * throttled lead-form update, then plays a looping background video and counts stored leads off
 * the UI thread. Request results return through onTaskCompleted, which branches on request type
 * and the response trace prefix to refresh statistics, branding or cached data, or to log out.
 */
package com.beltavel.addleads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;
import com.beltavel.addleads.api_data.MailTemplate;
import com.beltavel.addleads.interfaces.NoticeDialogListener;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.beltavel.addleads.utils.Utils;
import com.beltavel.addleads.views.AccessibleScalableVideoView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MainmenuActivity extends Activity implements View.OnClickListener, OnTaskCompleted, NoticeDialogListener, MediaPlayer.OnPreparedListener {
	
	private FloatingActionMenu fab_menu;
	private FloatingActionButton fab_newlead, fab_speedlead, fab_statistics, fab_manageleads, fab_settings, fab_logout;
	private TextView mainmenu_statistic_textview, mainmenu_statistic_textview_lower;
	private ConstraintLayout brandingLayout;
	private ImageView brandingLogo;
	private ProgressDialog progress;
	/**
	 * Set to true once the media player reports it is prepared.
	 */
	private boolean mVideoViewIsPrepared = false;
	private AccessibleScalableVideoView mVideoView;
	/**
	 * Epoch timestamp of the last lead-form refresh; -1 means none yet, so the throttle check in
	 * performSyncTasks passes on the first logged-in, online resume.
	 */
	private long lastLeadFormUpdate = -1;
	/**
	 * The lead counts and online counts use -1 as a not-yet-known value; updateLeadStatistics
	 * shows the no-statistics text while the relevant counter is still negative.
	 */
	private int numberOfUnsavedLeads = -1;
	private int numberOfSavedLeads = -1;
	private int todayOnlineCount = -1;
	private int yesterdayOnlineCount = -1;
	private int totalOnlineCount = -1;
	private SessionHandler session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        // apply theme
		((AddLeadsApplication) getApplication()).applyTheme(MainmenuActivity.this);
		super.onCreate(savedInstanceState);
		Log.v("AddLeads", "MainmenuActivity::onCreate()");

        // Another screen can close this activity by launching it with EXIT set to true; it
        // finishes before any session or view setup runs.
        if(getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
            return;
        } 

		session = SessionHandler.getInstance(this);
        
		// Device id and default language are written to the session on every creation, before any
		// request is started.
		session.setDeviceId(Utils.getDeviceId(MainmenuActivity.this));
        session.setLanguage(Locale.getDefault().getLanguage());
		
		setContentView(R.layout.activity_mainmenu);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// textfields; will be populated with data on runtime
		mainmenu_statistic_textview = findViewById(R.id.mainmenu_statistic_textview);
		mainmenu_statistic_textview_lower = findViewById(R.id.mainmenu_statistic_textview_lower);
		// the background video view
		mVideoView = findViewById(R.id.mainmenu_videoview);
		// will be displayed when /getData is performed
		progress = Utils.getLoadingDialog(MainmenuActivity.this);
		// initializing buttons, etc
		fab_menu = findViewById(R.id.fab_menu);
		fab_logout = findViewById(R.id.fab_logout);
		fab_logout.setOnClickListener(this);
		fab_newlead = findViewById(R.id.fab_newlead);
		fab_newlead.setOnClickListener(this);
		fab_speedlead = findViewById(R.id.fab_speedlead);
		fab_speedlead.setOnClickListener(this);
		fab_manageleads = findViewById(R.id.fab_manageleads);
		fab_manageleads.setOnClickListener(this);
		fab_statistics = findViewById(R.id.fab_statistics);
		fab_statistics.setOnClickListener(this);
		fab_settings = findViewById(R.id.fab_settings);
		fab_settings.setOnClickListener(this);
		brandingLayout = findViewById(R.id.linearlayout_branding_logo);
		brandingLogo = findViewById(R.id.imageview_branding_logo);
		// Posted, since applyBrandingLogo needs the laid-out height of the logo view.
		brandingLogo.post(this::getCachedBrandingLogo);

		// The version name is only logged; a missing package entry is ignored.
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			Log.v("AddLeads", "Version: " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// An empty data version means no getData.json is stored, because logout clears both;
		// otherwise the cached forms are rebuilt right away, without waiting for a network
		// refresh.
		if(!session.getDataVersion().equals(""))
		{
			parseGetData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("AddLeads", "MainmenuActivity::onResume()");
		session = SessionHandler.getInstance(this);

        // When the user is not logged in, performSyncTasks has already opened the login screen, so
        // the video and statistics are skipped.
        if(!performSyncTasks())
        	return;
        playVideo();
		// Counting stored leads runs on a worker thread; updateLeadStatistics then posts the text
		// update back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				numberOfUnsavedLeads = session.getUnsavedLeads().size();
				numberOfSavedLeads = session.getSavedLeads().size();
				updateLeadStatistics();
			}
		}).start();
	}

	private void playVideo() {
		try {
			// Seeded with the current time, so each resume picks either background video with an
			// even chance.
			if(new Random(System.currentTimeMillis()).nextDouble() < 0.5)
			{
				mVideoView.setRawData(R.raw.addleads_background);
				Log.v("AddLeads", "chose first video");
			}
			else
			{
				mVideoView.setRawData(R.raw.addleads_background2);
				Log.v("AddLeads", "chose second video");
			}
			// Both channels are set to zero, so the background video plays without sound.
			mVideoView.setVolume(0f, 0f);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Preparation starts only when nothing is playing; onPrepared starts playback once the
		// player is ready.
		if (!mVideoView.isPlaying()) {
			try {
				mVideoView.setLooping(true);
				mVideoView.prepareAsync(this);
			} catch (IllegalStateException e) {
				// try again
				mVideoView.seekTo(0);
				mVideoView.start();
			}
		}
	}

	private void updateLeadStatistics() {
		// Posted to the UI thread because this method is called both from the worker thread in
		// onResume and from onTaskCompleted. For example, with 3 unsaved and 10 saved leads the
		// upper text reads the device label, then "3" with the first description, then "10" with
		// the lower description.
		runOnUiThread(new Runnable() {
			public void run() {
				String statisticsString = getString(R.string.this_device) + "\n" + getString(R.string.no_statistics_available);
				
				if (numberOfUnsavedLeads >= 0) {
					statisticsString = getString(R.string.this_device) + "\n" + numberOfUnsavedLeads + " "
							+ getString(R.string.mainmenu_statistics_desc) + "\n" + numberOfSavedLeads + " "
							+ getString(R.string.mainmenu_statistics_desc_lower);
				}
				
				String statisticsStringLower = getString(R.string.online) + "\n" + getString(R.string.no_statistics_available);

				// With today 5, yesterday 2 and total 40, the lower text becomes the online label,
				// then "5 today   -   2 yesterday   -   40 total".
				if(totalOnlineCount >= 0)
				{
					statisticsStringLower = getString(R.string.online) + "\n"
							+ todayOnlineCount + " " + getString(R.string.today) + "   -   "
							+ yesterdayOnlineCount + " " + getString(R.string.yesterday) + "   -   "
							+ totalOnlineCount + " " + getString(R.string.total);
				}

				mainmenu_statistic_textview.setText(statisticsString);
				mainmenu_statistic_textview_lower.setText(statisticsStringLower);
			}
		});
	}
	
	/**
	 * Syncs leads and statistics if the user is logged in; otherwise opens the
	 * login screen and returns false.
	 */
	private boolean performSyncTasks() {
		Log.v("AddLeads", "MainmenuActivity::performSyncTasks()");

		// Lets the options menu be rebuilt for the current login state.
		this.invalidateOptionsMenu();
		
		if (this.session.getWasLoggedIn()) {
			Log.v("AddLeads", "User was logged in.");
			// Without a network the method still returns true, so the video and local counts run
			// but no request is sent.
			if (session.isNetworkAvailable()) {
				Log.v("AddLeads", "Network is available.");
				session.getLeadsCountStatistics(MainmenuActivity.this);
				session.syncAllLeads(this);
				session.getBrandingConfigData(this);
				session.getVersion(this);
				long currentTimeStamp = Utils.getTimeStamp();
				// Lead forms are refreshed at most once per 300 seconds. For
				// example, if the last update was at 1000, the next one runs only once the
				// timestamp passes 1300. Statistics and lead sync still run on every resume.
				if (lastLeadFormUpdate + Utils.MAX_LEADFORM_UPDATE_FREQUENCY_SECONDS < currentTimeStamp) {
					Log.v("AddLeads", "Performing Leadform update.");
					lastLeadFormUpdate = currentTimeStamp;
					// The dialog is closed again by onTaskCompleted for getData, 450 or 451
					// results, by parseGetData, or by onPause.
					showProgress(true);
					session.updateLeadData(this, session.getEventId());
				}
			}
		} else {
			Log.v("AddLeads", "User was not logged in.");
			// The login screen is opened on top; this activity is not finished, so it resumes
			// after login.
			Intent gotoLogin = new Intent(MainmenuActivity.this, LoginActivity.class);
			MainmenuActivity.this.startActivity(gotoLogin);
			return false;
		}
		
		return true;
	}

	private void showProgress(boolean show) {
		if (progress != null) {
			// Shows the dialog only when asked to and not yet visible. Every other call dismisses
			// a visible dialog, and that includes showProgress(true) while the dialog is already
			// showing.
			if (show && !progress.isShowing())
				progress.show();
			else if (progress.isShowing())
				progress.dismiss();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Rewinding before start makes each prepared video play from its beginning.
		mediaPlayer.seekTo(0);
		mediaPlayer.start();
		mVideoViewIsPrepared = true;
	}
	
	@Override
	protected void onPause() {
		Log.v("AddLeads", "MainmenuActivity::onPause()");
		// Closes the loading dialog so it is not left showing while the screen is in the
		// background.
		showProgress(false);
		
		if (mVideoView != null) {
			// Playback is stopped only if it is running; the next onResume sets new raw data and
			// prepares again.
			if (mVideoView.isPlaying()) {
				mVideoView.stop();
			}
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so the menu keeps its state
		// when the user returns.
		this.moveTaskToBack(true);
	}

	private void getCachedBrandingLogo() {
		Bitmap brandingLogoBitmap = session.getCachedBrandingLogo();
		String brandingColor = session.getBrandingColor();

		// Without a cached logo nothing is applied, and the cached color is not used either.
		if(brandingLogoBitmap != null)
			applyBrandingLogo(brandingLogoBitmap, brandingColor);
	}

	private void applyBrandingLogo(Bitmap brandingLogoBitmap, String brandingHexColor)
	{
		// The view width is set to its current height times the logo's aspect ratio. For example,
		// a 400 x 100 bitmap gives ratio 4.0, and a view 60 pixels high becomes 240 pixels wide.
		// The height stays unchanged, and a view that has not been laid out yet has height 0,
		// which gives width 0.
		double aspectRatio = (double)brandingLogoBitmap.getWidth() / brandingLogoBitmap.getHeight();
		Log.v("MainmenuActivity", "logo dimensions: " + brandingLogoBitmap.getWidth() + " x " + brandingLogoBitmap.getHeight() + ", aspect ratio: " + aspectRatio);
		ViewGroup.LayoutParams params = brandingLogo.getLayoutParams();
		Log.v("MainmenuActivity", "logo view dimensions: " + brandingLogo.getWidth() + " x " + brandingLogo.getHeight());
		params.width = (int)(brandingLogo.getHeight() * aspectRatio);
		brandingLogo.setLayoutParams(params);
		brandingLogo.invalidate();
		Log.v("MainmenuActivity", "Calculated logo view dimensions: " + params.width + " x " + params.height);
		// The color string must be in a form Color.parseColor accepts, such as #RRGGBB.
		brandingLayout.setBackgroundColor(Color.parseColor(brandingHexColor));
		brandingLogo.setImageBitmap(brandingLogoBitmap);
	}

	private void showAboutDialog() {
		// Shows the license information layout; the OK button only closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setTitle(this.getResources().getString(R.string.used_licenses));
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.about_dialog, null);
		dialog.setView(dialogView);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.show();
	}

	/**
	 * Takes a View so that it can serve as a click handler; the play counter is increased before
	 * the tutorial screen opens with a fade transition.
	 */
	public void showTutorialVideo(View v)
	{
		session.increaseTutorialVideoPlaysForCurrentUser();
		Intent gotoTutorialVideo = new Intent(MainmenuActivity.this, TutorialVideoActivity.class);
		MainmenuActivity.this.startActivity(gotoTutorialVideo);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void logout() {
		// delete old getData.json
		final File toDelete = new File(getFilesDir(), "getData.json");
		toDelete.delete();

		// reset session data
		session.setDataVersion("");
		session.setWasLoggedIn(false);
		session.setToken("");
		// Restores the never-updated value, so the lead-form throttle no longer holds back the
		// next refresh.
		lastLeadFormUpdate = -1;

		// return to login screen
		Intent gotoLogin = new Intent(MainmenuActivity.this, LoginActivity.class);
		MainmenuActivity.this.startActivity(gotoLogin);
		// Finishing means the back button on the login screen does not return to the menu.
		this.finish();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Speed leads start only for this request code with the first permission granted; a
        // denial, an empty result or any other code shows the camera note.
        if(requestCode == Utils.CHECK_CAMERA_ACCESS_FOR_SPEEDLEAD && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSpeedLead();
        }
        else
        {
            Utils.note(this, getString(R.string.cannot_use_speedleads_camera));
        }
    }

    private void startSpeedLead()
    {
        // Speed leads open only with camera access. Otherwise the permission answer comes back
        // through onRequestPermissionsResult with that code.
        boolean hasCameraAccess = Utils.checkCameraAccess(MainmenuActivity.this, Utils.CHECK_CAMERA_ACCESS_FOR_SPEEDLEAD);
        if(hasCameraAccess) {
            Intent gotoNewLead = new Intent(MainmenuActivity.this, ChooseLeadTemplateActivity.class);
            // The flag tells the template chooser to run the speed-lead flow instead of the
            // regular new-lead flow.
            gotoNewLead.putExtra("isSpeedlead", true);
            MainmenuActivity.this.startActivity(gotoNewLead);
        }
    }

	@Override
	public void onClick(View v) {
        // Clicked views are matched by identity against each button; the checks are independent,
        // but a view can match only one of them.
        if(v == fab_newlead) {
			Intent gotoNewLead = new Intent(MainmenuActivity.this, ChooseLeadTemplateActivity.class);
			gotoNewLead.putExtra("isSpeedlead", false);
			MainmenuActivity.this.startActivity(gotoNewLead);
		}
        if(v == fab_speedlead) {
			startSpeedLead();
        }
		if(v == fab_manageleads) {
			Intent gotoManageLeads = new Intent(MainmenuActivity.this, ManageLeadsActivity.class);
			MainmenuActivity.this.startActivity(gotoManageLeads);
		}
		if(v == fab_statistics) {
			Intent gotoStatistics = new Intent(MainmenuActivity.this, StatisticActivity.class);
			MainmenuActivity.this.startActivity(gotoStatistics);
		}
		if(v == fab_logout) {
			logout();
		}
		if(v == fab_settings) {
			Intent gotoSettings = new Intent(MainmenuActivity.this, SettingsActivity.class);
			MainmenuActivity.this.startActivity(gotoSettings);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onTaskCompleted(RequestType requestType, String responseTrace, Object additionalObject) {
		// responseJson stays null unless the extra object is a JSONObject; the getData and
		// getVersion branches read from it.
		JSONObject responseJson = null;
		if(additionalObject instanceof JSONObject)
		{
			responseJson = (JSONObject) additionalObject;
		}
		
		// Response traces look like "returnCode = 200" or start with "failed:"; a null trace is
		// ignored entirely.
		if(responseTrace == null) {
			return;
		}
		
		this.invalidateOptionsMenu();

		// Any successful response, whatever its type, refreshes the last manual login timestamp.
		if(responseTrace.startsWith("returnCode = 200")) {
			session.setLastManualLoginTimestamp(Utils.getTimeStamp());
		}
		
		// Branches are tested in order. Login, saveLead, branding and statistics are matched by
		// type first, so a 450 or 451 code on those requests never reaches the session-expired or
		// terms branches below, which catch those codes for every other type.
		if (requestType == RequestType.login) {
			if (responseTrace.startsWith("returnCode = 200")) {
				// A successful login still logs out when the terms must be accepted first;
				// otherwise the lead data is requested.
				if (session.getNeedsToAcceptAGB()) {
					logout();
				} else {
					session.updateLeadData(this, session.getEventId());
				}
			} else if (responseTrace.startsWith("returnCode = 402")) {
				Intent returntoLogin = new Intent(MainmenuActivity.this, LoginActivity.class);
				MainmenuActivity.this.startActivity(returntoLogin);
			} else {
				// split(":")[1] keeps only the text between the first and second colon: "failed:
				// timeout: x" shows " timeout".
				Toast.makeText(
						MainmenuActivity.this,
						this.getResources().getString(R.string.error) + ": " + responseTrace.split(":")[1],
						Toast.LENGTH_LONG).show();
			}
		} else if (requestType == RequestType.saveLead) {
			LeadData savedLead = (LeadData) additionalObject;
			if (responseTrace.startsWith("returnCode = 200")) {
				Toast.makeText(
						MainmenuActivity.this,
						getResources().getString(R.string.save_lead_online_success) + " \"" + savedLead.getDisplayName() + "\"",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						MainmenuActivity.this,
						getResources().getString(R.string.save_lead_online_failure) + " \"" + savedLead.getDisplayName() + "\": " + responseTrace.substring(responseTrace.indexOf(':') + 1),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestType == RequestType.getBrandingConfigData) {
			// The branding result is a list holding the JSON with brandingHexColor at index 0 and
			// the logo bitmap at index 1.
			ArrayList<Object> logoResult = (ArrayList<Object>) additionalObject;
			if (responseTrace.startsWith("returnCode = 200")) {
				JSONObject json = (JSONObject) logoResult.get(0);
				Bitmap logo = (Bitmap) logoResult.get(1);
				String brandingHexColor = json.getString("brandingHexColor");
				applyBrandingLogo(logo, brandingHexColor);
				// Caching logo and color lets getCachedBrandingLogo show them on the next creation
				// before any request completes.
				session.cacheBrandingLogo(logo);
				session.setBrandingColor(brandingHexColor);
			}
		} else if (requestType == RequestType.request_leads_count_statistics) {
			if (responseTrace.startsWith("returnCode = 200"))
			{
				JSONObject json = (JSONObject) additionalObject;
				// Setting totalOnlineCount replaces the -1 value, so the online line switches from
				// the no-statistics text to the counts.
				totalOnlineCount = json.getInt("totalStats");
				todayOnlineCount = json.getInt("todayStats");
				yesterdayOnlineCount = json.getInt("yesterdayStats");
				
				updateLeadStatistics();
			}
		} else if (responseTrace.startsWith("returnCode = 450")) {
			showProgress(false);
			// The dialog cannot be dismissed any other way; its only button logs out.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.session_invalid).setMessage(getString(R.string.info_session_expired))
					.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					}).show();
		} else if (responseTrace.startsWith("returnCode = 451")) {
			showProgress(false);
			Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.agb_not_accepted),
					Toast.LENGTH_SHORT).show();
			logout();
		} else if (requestType == RequestType.getData) {
			Log.v("AddLeads", "/getData/ returned: " + responseTrace);
			showProgress(false);
			if(responseTrace.startsWith("returnCode = 200")) {
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.new_lead_data), Toast.LENGTH_SHORT).show();
				// Stamping the current instanceId into the saved JSON lets parseGetData reject a
				// cached file that belongs to another instance.
				responseJson.put("instanceId", session.getInstanceId());
				session.saveStringToFile("getData.json", responseJson.toJSONString());
				try {
					// A non-empty data version makes the next onCreate rebuild forms from this
					// file; a parse failure here is only printed.
					session.setDataVersion(responseJson.getString("dataVersion"));
				} catch(Exception e) {e.printStackTrace();}
				parseGetData();
			}
			// A 304 means there is no new data, so the forms already loaded stay as they are.
			if (responseTrace.startsWith("returnCode = 304")) { // no new data is
																// available. Does nothing 
			} else if (responseTrace.startsWith("failed: 500") || responseTrace.equals("Failed:500")) {
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.error_500) + " - " + requestType, Toast.LENGTH_LONG).show();
				logout();
			} else if (responseTrace.startsWith("failed:")) {
				Toast.makeText(
						MainmenuActivity.this,
						this.getResources().getString(R.string.error) + ": " + responseTrace.split(":")[1],
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestType == RequestType.scanTicket) {
			if (responseTrace.startsWith("returnCode = 200")) {
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.scan_ticket_found),
						Toast.LENGTH_LONG).show();
			}
			// For ticket scans, code 500 signals that the ticket was not found.
			if (responseTrace.startsWith("returnCode = 500")) // Not found ticket
			{
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.scan_ticket_not_found),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestType == RequestType.acceptAGB) {
			if (responseTrace.startsWith("returnCode = 200")) {
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.agb_accept_success),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.agb_accept_failed),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestType == RequestType.getVersion) {
			if (responseTrace.startsWith("returnCode = 400")) {
				// On a version mismatch, the required version is read from the response JSON and
				// shown with the update message.
				Toast.makeText(MainmenuActivity.this, this.getResources().getString(R.string.version_mismatch_please_update) + " " + responseJson.getString("desiredVersion"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void parseGetData() {
		Log.v("AddLeads", "MainmenuActivity::parseGetData()");

		// When the file cannot be read, the method returns early and leaves any loading dialog
		// open.
		String dataString = session.loadStringFromFile("getData.json");
		if(dataString == null)
		{
			Log.e("AddLeads", "Failed to load file getData.json, returned null");
			return;
		}
		JSONObject rootNode = (JSONObject)JSONValue.parse(dataString);
		// Called before the instanceId check, so it runs even when the file is then rejected.
		session.resetGeneratedForms();

		String instanceId = rootNode.getString("instanceId");
		// The data is used only when the file's instanceId is present, non-empty and equal to the
		// session's; otherwise the mismatch is only logged.
		if(instanceId == null || instanceId.equals("") || !instanceId.equals(session.getInstanceId()))
		{
			Log.v("AddLeads", "Failed to load file getData.json, instanceId of data is " + instanceId + " and should be " + session.getInstanceId());
		}
		else
		{
			// Any exception stops parsing at that point; entries added before it stay in the
			// session lists, and the user sees a note.
			try {
				JSONArray leadFormArray = rootNode.getJSONArray("leadForms");
				JSONArray mailArray = rootNode.getJSONArray("mailTemplates");
	
				for (int i = 0; i < leadFormArray.size(); i++) {
					JSONObject node = leadFormArray.getJSONObject(i);
					String leadFormId = node.getString("leadFormId");
					String displayStringShort = node.getString("displayStringShort");
					String displayStringLong = node.getString("displayStringLong");
					String displayName = node.getString("name");
					String languageCode = node.getString("languageCode");
					String languageFullName = node.getString("languageFullName");
					String status = node.getString("status");
					boolean isStandardLead = node.getBoolean("standardLead");
					boolean isSpeedLead = node.getBoolean("speedLead");
					// optGroups is passed to both element lists so fields can look up their option
					// groups by internal name.
					JSONObject optGroups = node.getJSONObject("optGroups");
					ArrayList<FormElements> elementsContact = this.createFormElements(node.getJSONArray("elementsContact"), optGroups);

					// elementsCustom may arrive as an object instead of an array
					JSONArray elementsCustomJson = node.getJSONArray("elementsCustom");
					// When elementsCustom is not an array, the object's values are collected
					// instead. Their key order does not matter, since createFormElements sorts by
					// fieldSort afterwards.
					if(elementsCustomJson == null) {
						JSONObject elementsCustomNonJson = node.getJSONObject("elementsCustom");
						elementsCustomJson = new JSONArray();
						for (Object key : elementsCustomNonJson.keySet()) {
							elementsCustomJson.add(elementsCustomNonJson.get(key));
						}
					}
					ArrayList<FormElements> elementsCustom = this.createFormElements(elementsCustomJson, optGroups);

					LeadForm completeLeadForm = new LeadForm(leadFormId, displayStringShort, displayStringLong, displayName, languageCode, languageFullName, status, isStandardLead, isSpeedLead, elementsContact, elementsCustom);
					// Each built form is appended to the session's shared list, which other
					// screens read.
					session.generatedLeadForms.add(completeLeadForm);
				}
	
				for (int i = 0; i < mailArray.size(); i++) {
					JSONObject node = mailArray.getJSONObject(i);
					String mailTemplateId = node.getString("mailTemplateId");
					String displayStringShortMail = node.getString("displayStringShort");
					String displayStringLongMail = node.getString("displayStringLong");
					String displayNameMail = node.getString("name");
					String languageCodeMail = node.getString("languageCode");
					String languageFullNameMail = node.getString("languageFullName");
	
					MailTemplate mailTemplateObject = new MailTemplate(displayStringShortMail, displayStringLongMail,
							displayNameMail, mailTemplateId, languageCodeMail, languageFullNameMail);
	
					session.generatedMailTemplates.add(mailTemplateObject);
					// Logged once for each mail template loaded.
					Log.i("AddLeads", "Successfully loaded cached data for /getData ");
				}
			} catch (Exception ex) {
				Utils.note(this, "Error while parsing data from the API.");
				ex.printStackTrace();
			}
		}

		// Reached after a rejected file and after a parse error as well, so the loading dialog
		// closes in both cases.
		if (progress != null)
			progress.dismiss();
	}

	private ArrayList<FormElements> createFormElements(JSONArray formElementsArray, JSONObject optGroups) {
		ArrayList<FormElements> generatedElements = new ArrayList<FormElements>();

		for (int i = 0; i < formElementsArray.size(); i++) {
			JSONObject node = formElementsArray.getJSONObject(i);
			if(node == null)
			{
				// Null entries are skipped, so the result can be shorter than the input array.
				Log.e("AddLeads","Found null element while parsing /getData! Backend messed up.");
				continue;
			}
			String type = node.getString("type");
			String fieldType = node.getString("fieldType");
			String fieldInternalName = node.getString("fieldInternalName");
			String fieldTooltip = node.getString("fieldTooltip");
			String fieldLabel = node.getString("fieldLabel");
			boolean fieldRequired = node.getBoolean("fieldRequired");
			int fieldSort = node.getInt("fieldSort");

			int minimalInputLength = node.getInt("minLength");
			int maximalInputLength = node.getInt("maxLength");

			JSONObject fieldValues = node.getJSONObject("fieldValues");
			JSONArray options = null;
			// Options are attached only when optGroups has a key equal to this field's internal
			// name; its "groups" array is used, and otherwise options stay null.
			if(optGroups != null && optGroups.containsKey(fieldInternalName)) {
				options = optGroups.getJSONObject(fieldInternalName).getJSONArray("groups");
			}

			generatedElements.add(new FormElements(type, fieldType, fieldInternalName, fieldTooltip, fieldLabel, fieldRequired, fieldSort, fieldValues, options, minimalInputLength, maximalInputLength));
		}

		// Sorted ascending by fieldSort; values 3, 1, 2 come out as 1, 2, 3. Collections.sort is
		// stable, so equal sort values keep their input order.
		Collections.sort(generatedElements, new formElementsComparator());

		return generatedElements;
	}

	public class formElementsComparator implements Comparator<FormElements> {
		@Override
		public int compare(FormElements lhs, FormElements rhs) {
            // Long.compare orders ascending without the overflow that subtracting the values could
            // cause.
            return Long.compare(lhs.fieldSort, rhs.fieldSort);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The acceptance result comes back through the acceptAGB branch of onTaskCompleted, which
		// shows success or failure.
		SessionHandler.getInstance(this).acceptAGB(MainmenuActivity.this);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Declining the dialog closes the menu.
		MainmenuActivity.this.finish();
	}

	public void infoSpeedlead(View view) {
		// Shows the speed-lead explanation in a cancelable dialog; OK only closes it.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info_speedlead_title)
				.setMessage(getString(R.string.info_speedlead)).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				}).show();
	}

	public void infoNewlead(View view) {
		// Shows the new-lead explanation in a cancelable dialog; OK only closes it.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info_newlead_title)
				.setMessage(getString(R.string.info_newlead)).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				}).show();
	}
}
