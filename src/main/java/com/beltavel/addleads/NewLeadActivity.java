/*
 * Drives a multi-step screen that captures one lead from a lead form template: step 0 shows the
 * contact fields, step 1 the custom fields, step 2 the mail template choice and step 3 a
 * server-rendered mail preview, and enableLayout switches between them. addFormElementsToView
 * builds a widget for each form element and records each input in gluedValues. getValue,
 * gatherValues, enforceRequiredFields and setFieldToValue read and write fields through that list.
 * Media captured by other activities lands in cache temp files whose URIs live in fields. Ticket
 * scans and mail previews go through SessionHandler and return in onTaskCompleted, and every save
 * passes through saveLeadOffline.
 */
package com.beltavel.addleads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.api_data.LeadForm;
import com.beltavel.addleads.api_data.MailTemplate;
import com.beltavel.addleads.googlemlkit.CameraScanActivity;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.beltavel.addleads.utils.Utils;
import com.beltavel.addleads.utils.Utils.ContainerCheckboxList;
import com.beltavel.addleads.utils.Utils.ContainerRadioGroup;
import com.beltavel.addleads.utils.Utils.ContainerSpinner;
import com.beltavel.addleads.utils.Utils.ContainerTextView;
import com.beltavel.addleads.utils.Utils.Glue;
import com.beltavel.addleads.utils.Utils.MySeekBar;
import com.beltavel.addleads.views.ReactiveTextView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The activity is itself the click listener for the top bar buttons, the floating action buttons
 * and the mail template radio buttons, so onClick tells them apart. It is also the OnTaskCompleted
 * callback handed to SessionHandler requests, and the listener for the media popup menu.
 */
@SuppressLint("NewApi")
public class NewLeadActivity extends Activity implements View.OnClickListener, OnTaskCompleted, PopupMenu.OnMenuItemClickListener {
	private LinearLayout layout_contact, layout_custom, layout_mailTemplate, mailTemplatePreview_layout, scanned_barcode_layout;
	private WebView mailTemplatePreview_webview;
	private ScrollView scrollView_formElements;
	private LeadForm chosenTemplate;
	private TextView scanned_barcode_textview;
	/**
	 * One Glue per input widget, holding the widget, the layout it was added to (layout_contact or
	 * layout_custom) and its FormElements. This list is the only link between a field's internal
	 * name and its view, so a widget that is not glued is never read, validated or restored.
	 */
	private ArrayList<Utils.Glue> gluedValues;
	/**
	 * Only enableLayout assigns this, and only after the step being left has passed validation, so
	 * the value always matches the visible step.
	 */
	private int layoutState = 0; // 0=contact, 1=custom, 2=mailTemplate, 3=mail preview
	/**
	 * The timestamp from when the activity object was built. A reopened lead replaces it with its
	 * stored start time, so the lead keeps its original start when saved again.
	 */
	private String timeStarted = "" + Utils.getTimeStamp();
	private SessionHandler session;
	private Activity thisActivity;
	private MailTemplate mailTemplate = null;
	private String scannedBarcode = "";
	/**
	 * scanSuccess becomes true once the server has answered a ticket scan, and scanInvalidTicket
	 * then tells whether it rejected the ticket. Both false with a non-empty scannedBarcode means
	 * a code was read but not confirmed.
	 */
	private boolean scanSuccess = false, scanInvalidTicket = false;
	private ProgressDialog progress;
	/**
	 * These request codes are matched in onActivityResult and reused as permission request codes,
	 * so onRequestPermissionsResult can restart the matching capture after the camera permission
	 * is granted.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO_FOR_BUSINESSCARD = 122, REQUEST_CODE_TAKE_PHOTO_FOR_PORTRAIT = 123, REQUEST_CODE_TAKE_SIGNATURE = 124, REQUEST_CODE_TAKE_SKETCH = 125, REQUEST_CODE_RECORD_AUDIO = 121, REQUEST_CODE_SCAN_BARCODE = 131;
	private Uri fotoUri, businessCardUri, signatureUri, sketchUri, recordedAudioUri;
	private RadioGroup mailTemplate_radioGroup;
	private GestureDetectorCompat mDetector;
	/**
	 * Non-null only when the activity was opened on a stored lead. Its guest id, sent mail
	 * templates and media paths are carried over when saving again.
	 */
	private LeadData savedData;
	/**
	 * Set at the start of saveLeadOffline, before anything can finish the activity, so onDestroy
	 * keeps the media files the saved lead points at.
	 */
	private boolean intentionallySaved = false;
	/**
	 * Written by MyGestureListener on each horizontal fling. A dropdown tap within 40 ms of a
	 * fling is ignored, so a swipe that starts on a dropdown does not also open its choice screen.
	 */
	private long lastGestureTriggeredTime = 0;
	FloatingActionMenu fab_menu;
	FloatingActionButton fab_home, fab_save, fab_scanticket, fab_scanbusinesscard;
    public static Object recognitionResult;
    /**
     * The id is generated once for each activity instance, so addPossibleBusinesscardToDataContact
     * can find its own preview image on later calls instead of adding a second one.
     */
    private int uniqueImageviewIdForBusinesscard = Utils.generateViewId();
    LayoutInflater layoutInflater;
    /**
     * Collects the photos of one portrait series. When the series ends with more than one photo
     * they are merged by saveCombinedImage, and with one photo that photo stays as fotoUri.
     */
    private ArrayList<Uri> selectedImageUris;
    /**
     * Lets onResume open the FAB menu with animation only on the first resume, and close it on
     * every later one.
     */
    private boolean fabFirstOpen=true;
	
	/**
	 * Builds the whole form before any step is shown. The branding colour is applied, the widgets
	 * are created from the chosen template, and for a reopened lead the saved values, scan state
	 * and media URIs are restored. Step 0 is shown last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication)getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_lead);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Log.i("AddLeads", "NewLeadActivity::onCreate");
		
		// get session info from initialization
		session = SessionHandler.getInstance(this);
		layoutInflater = LayoutInflater.from(this);
		thisActivity = this;

		LinearLayout buttonmenu_top = findViewById(R.id.buttonmenu_top);
		buttonmenu_top.setBackgroundColor(Color.parseColor(session.getBrandingColor()));
		
		LinearLayout buttonmenu_top_button_cancel = findViewById(R.id.buttonmenu_top_button_cancel);
		LinearLayout buttonmenu_top_button_data = findViewById(R.id.buttonmenu_top_button_data);
		LinearLayout buttonmenu_top_button_leads = findViewById(R.id.buttonmenu_top_button_leads);
		LinearLayout buttonmenu_top_button_followup = findViewById(R.id.buttonmenu_top_button_followup);
		LinearLayout buttonmenu_top_button_continue = findViewById(R.id.buttonmenu_top_button_continue);
		
		// Changes Top-ActionBar Icon-Color based on (Branding) Background Color
		double brandingBrightness = Utils.getColorBrightness(Color.parseColor(session.getBrandingColor()));
		// The dark default handed to the icon helper together with the branding brightness, for it
		// to choose the icon colour on a dark or light bar.
		int iconColor = Color.parseColor("#111111"); // set default
		
		ImageView buttonmenu_top_button_cancel_imageview=buttonmenu_top_button_cancel.findViewById(R.id.buttonmenu_top_button_cancel_imageview);
		Utils.changeImageviewIconColorBasedOnBackground(this, buttonmenu_top_button_cancel_imageview,brandingBrightness,iconColor);
		ImageView buttonmenu_top_button_data_imageview=buttonmenu_top_button_data.findViewById(R.id.buttonmenu_top_button_data_imageview);
		Utils.changeImageviewIconColorBasedOnBackground(this, buttonmenu_top_button_data_imageview,brandingBrightness,iconColor);
		ImageView buttonmenu_top_button_leads_imageview=buttonmenu_top_button_leads.findViewById(R.id.buttonmenu_top_button_leads_imageview);
		Utils.changeImageviewIconColorBasedOnBackground(this, buttonmenu_top_button_leads_imageview,brandingBrightness,iconColor);
		ImageView buttonmenu_top_button_followup_imageview=buttonmenu_top_button_followup.findViewById(R.id.buttonmenu_top_button_followup_imageview);
		Utils.changeImageviewIconColorBasedOnBackground(this, buttonmenu_top_button_followup_imageview,brandingBrightness,iconColor);
		ImageView buttonmenu_top_button_continue_imageview=buttonmenu_top_button_continue.findViewById(R.id.buttonmenu_top_button_continue_imageview);
		Utils.changeImageviewIconColorBasedOnBackground(this, buttonmenu_top_button_continue_imageview,brandingBrightness,iconColor);
		// Fed from dispatchTouchEvent, so horizontal flings anywhere on the screen move between
		// steps.
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        fab_menu=findViewById(R.id.fab_menu); 
        fab_home = findViewById(R.id.fab_home);
        fab_save = findViewById(R.id.fab_save);
        fab_scanticket = findViewById(R.id.fab_scanticket);
        fab_scanbusinesscard = findViewById(R.id.fab_scanbusinesscard);
		buttonmenu_top_button_cancel.setOnClickListener(this);
		buttonmenu_top_button_data.setOnClickListener(this);
		buttonmenu_top_button_leads.setOnClickListener(this);
		buttonmenu_top_button_followup.setOnClickListener(this);
		buttonmenu_top_button_continue.setOnClickListener(this);
		fab_home.setOnClickListener(this);
		fab_save.setOnClickListener(this);
		fab_scanticket.setOnClickListener(this);
		fab_scanbusinesscard.setOnClickListener(this);
		
		layout_contact = findViewById(R.id.linearLayout_contact);
		layout_custom = findViewById(R.id.linearLayout_custom);
		layout_mailTemplate = findViewById(R.id.linearLayout_mailTemplate);	
		mailTemplatePreview_webview = findViewById(R.id.webView_mailTemplatePreview);	
		mailTemplatePreview_layout = findViewById(R.id.linearLayout_mailTemplatePreview);	
		scanned_barcode_layout = findViewById(R.id.scanned_barcode_layout);	
		scanned_barcode_textview = findViewById(R.id.scanned_barcode_textview);	
		scrollView_formElements = findViewById(R.id.scrollView_formElements);	
		
		// No Fling/scrolling on WebView
		mailTemplatePreview_webview.setVerticalScrollBarEnabled(false);
		// Returning true for ACTION_MOVE consumes drags, so the preview cannot scroll. Taps and
		// other events still reach the WebView.
		mailTemplatePreview_webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		
		// get chosen form to enter into data
		String chosenTemplateId = getIntent().getExtras().getString("chosenTemplateId");
		String chosenTemplateLanguage = getIntent().getExtras().getString("chosenTemplateLanguage");
		chosenTemplate = session.getLeadFormById(chosenTemplateId, chosenTemplateLanguage);

		// Failsafe in case the set lead form is not there
		if (chosenTemplate==null){
			finish();
			return;
		}
		
		// Created only after the null check above, and before any form elements are added, because
		// each add appends to it.
		gluedValues = new ArrayList<Utils.Glue>();
		
		// Called before the form elements are added, so the business card preview sits at the top
		// of the contact step. businessCardUri is still null at this point, so the preview starts
		// hidden, and onResume shows it once the URIs below are set.
		addPossibleBusinesscardToDataContact(layout_contact);
		
		// create forms with given elements
		addFormElementsToView(chosenTemplate.elementsContact,layout_contact);
		addFormElementsToView(chosenTemplate.elementsCustom,layout_custom);
		
		// Present only when reopening a stored lead. It names the file whose content
		// LeadData.generateFromString parses.
		String leadDataFilename = getIntent().getExtras().getString("leadDataFilename");
		if (leadDataFilename != null) {
			// It's a saved lead. Populate fields with data!
			savedData = LeadData.generateFromString(session.loadStringFromFile(leadDataFilename));

			// The widgets exist at this point, so every stored value can be matched to its glued
			// field by internal name.
			populateFieldWithSavedData();
			
			timeStarted = savedData.timeStarted;
			scannedBarcode = savedData.getScannedBarcode();
			scanSuccess = savedData.isScanSuccess();
			scanInvalidTicket = savedData.isScanInvalidTicket();
			
			// Lead already saved online: remove its local files, otherwise keep using them
			if (savedData.isSavedOnline()) {
				// A null or empty stored path both mean that medium was never captured.
				if ( !(savedData.getPortraitUri() == null) && !(savedData.getPortraitUri().equals("")))
					new File( Uri.parse(savedData.getPortraitUri()).getPath() ).delete();
				if ( !(savedData.getBusinesscardUri() == null) && !(savedData.getBusinesscardUri().equals("")))
					new File( Uri.parse(savedData.getBusinesscardUri()).getPath() ).delete();
				if ( !(savedData.getImageSignatureUri() == null) && !(savedData.getImageSignatureUri().equals("")))
					new File( Uri.parse(savedData.getImageSignatureUri()).getPath() ).delete();
				if ( !(savedData.getImageSketchUri() == null) && !(savedData.getImageSketchUri().equals("")))
					new File( Uri.parse(savedData.getImageSketchUri()).getPath() ).delete();
				if ( !(savedData.getRecordedAudioUri() == null) && !(savedData.getRecordedAudioUri().equals("")))
					new File( Uri.parse(savedData.getRecordedAudioUri()).getPath() ).delete();
			} else {
				// Keeping these URIs means the files are reused and saved again with the lead.
				// onDestroy spares them through isSavedLeadFile even if the user discards.
				if ( !(savedData.getPortraitUri() == null) && !(savedData.getPortraitUri().equals("")))
					fotoUri = Uri.parse( savedData.getPortraitUri());
				if ( !(savedData.getBusinesscardUri() == null) && !(savedData.getBusinesscardUri().equals("")))
					businessCardUri = Uri.parse( savedData.getBusinesscardUri());
				if ( !(savedData.getImageSignatureUri() == null) && !(savedData.getImageSignatureUri().equals("")))
					signatureUri = Uri.parse( savedData.getImageSignatureUri());
				if ( !(savedData.getImageSketchUri() == null) && !(savedData.getImageSketchUri().equals("")))
					sketchUri = Uri.parse( savedData.getImageSketchUri());
				if ( !(savedData.getRecordedAudioUri() == null) && !(savedData.getRecordedAudioUri().equals("")))
					recordedAudioUri = Uri.parse( savedData.getRecordedAudioUri());
		   	}
		}
		
		// toggle scanned Barcode field
		toggleScannedBarcodeField();
		// Only the card button depends on a session module. The ticket scan button stays in the
		// menu.
		if (!session.getModuleBusinesscardActive())
			fab_scanbusinesscard.setVisibility(View.GONE);
		
		// false because nothing has been entered that could be validated yet.
		enableLayout(0,false); // show first step
	}

	/**
	 * Adds the preview ImageView to the layout only once, found again by its generated id, then
	 * hides it and shows it only when businessCardUri decodes to a bitmap. Calling it again after
	 * the URI changes or becomes null refreshes or hides the preview.
	 */
	private void addPossibleBusinesscardToDataContact(LinearLayout layout){
		if (layout.findViewById(uniqueImageviewIdForBusinesscard) == null) {
			ImageView imageview=new ImageView(thisActivity);
			imageview.setId(uniqueImageviewIdForBusinesscard);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					Utils.getPixelCountHeight(thisActivity,30));
			params.setMargins(10, 30, 10, 30); 
			imageview.setScaleType(ScaleType.CENTER_CROP);
	        layout.addView(imageview,params);
		}
		
		ImageView imageview = layout.findViewById(uniqueImageviewIdForBusinesscard);
		imageview.setVisibility(View.GONE);
		
		// A cleared or never-taken card leaves the preview hidden. A file that fails to decode is
		// logged and also left hidden.
		if (businessCardUri != null && !businessCardUri.getPath().equals("")) {
			Bitmap bm = Utils.getCorrectlyOrientedImage(thisActivity,businessCardUri,1024);
			if (bm != null){
				imageview.setImageBitmap(bm);
				imageview.setVisibility(View.VISIBLE);
			} else
				Log.e("AddLeads","NewLeadActivity::addPossibleBusinesscardToDataContact bitmap is null!");
		}
	}

	// Refresh the business card preview when returning to this screen
	@Override
	protected void onResume(){
		// Refreshes the card preview, because a card captured in CameraScanActivity only arrives
		// through onActivityResult, which runs before onResume.
		super.onResume();
		if(fabFirstOpen){
			fab_menu.open(true);
			fabFirstOpen=false;
		}else{
			fab_menu.close(false);
		}
		addPossibleBusinesscardToDataContact(layout_contact);
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unless the lead was saved, the media files captured for it are deleted. saveLeadOffline
        // sets the flag because the saved lead keeps pointing at those files; so does a reopened
        // lead at the files it was stored with, which stay.
        if (!intentionallySaved){
        	if (fotoUri != null && !isSavedLeadFile(fotoUri)) new File(fotoUri.getPath()).delete();
        	if (businessCardUri != null && !isSavedLeadFile(businessCardUri)) new File(businessCardUri.getPath()).delete();
        	if (recordedAudioUri != null && !isSavedLeadFile(recordedAudioUri)) new File(recordedAudioUri.getPath()).delete();
        	if (signatureUri != null && !isSavedLeadFile(signatureUri)) new File(signatureUri.getPath()).delete();
    		if (sketchUri != null && !isSavedLeadFile(sketchUri)) new File(sketchUri.getPath()).delete();
        }
    }

	/**
	 * Compares string forms, so a URI counts as a saved file only if its toString() equals one of
	 * the stored paths exactly.
	 */
	private boolean isSavedLeadFile(Uri uri) {
		return savedData != null && Arrays.asList(savedData.getPortraitUri(), savedData.getBusinesscardUri(),
				savedData.getRecordedAudioUri(), savedData.getImageSignatureUri(), savedData.getImageSketchUri()).contains(uri.toString());
	}
	
	/**
	 * Both buttons finish the activity. The positive button discards, and the negative button
	 * saves first through saveLeadOffline.
	 */
	public void askForSaveOrDiscardBeforeFinish(){
		new AlertDialog.Builder(this)
	   	.setIcon(android.R.drawable.ic_dialog_alert)
	   	.setTitle(R.string.confirm_exit_lead)
	   	.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
	   		public void onClick(DialogInterface dialog, int whichButton) {
	   			finish();
	   		}
	   		
		})
	   	.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
	   		public void onClick(DialogInterface dialog, int whichButton) {
		   		saveLeadOffline();
		   		finish();
	   		}
	   	}
	).show();
	}

	/**
	 * Dispatches every click the activity listens to. Buttons are compared by identity against the
	 * views found by id, and a RadioButton counts only while the mail template step is shown.
	 */
	public void onClick(View v) {
		// Closing the menu first means a FAB click never leaves the menu open over the next screen
		// or dialog.
		fab_menu.close(false); // hide the fab menu with no animation.

		if (v == findViewById(R.id.fab_scanticket)) {
			scanBarcode();
		} else if (v == findViewById(R.id.fab_scanbusinesscard)) {
			scanCard();
		} else if (v == fab_save) {
			// From step 0 or 1, walks forward through enableLayout with validation, checking the
			// contact and then the custom fields. The lead is saved only if every check passes,
			// and a failed check leaves the user on the step with the error.
			boolean layoutStateSuccess=true;
			if(this.layoutState<1) layoutStateSuccess=layoutStateSuccess&&enableLayout(1,true);
			if(layoutStateSuccess&&this.layoutState<2) layoutStateSuccess=layoutStateSuccess&&enableLayout(2,true);
			if(layoutStateSuccess){
				saveLeadOffline();
		   		finish();
			}
		} else if (v == findViewById(R.id.fab_home)) {
	    	// Set before the dialog, so the result reaches the caller whether the user saves or
	    	// discards, since both choices finish.
	    	setResult(ChooseLeadTemplateActivity.RESULT_STRAIGHT_BACK_TO_MAINMENU);
			askForSaveOrDiscardBeforeFinish();
		} else if (v == findViewById(R.id.buttonmenu_top_button_cancel)) {
			askForSaveOrDiscardBeforeFinish();
		} else if (v == findViewById(R.id.buttonmenu_top_button_data)) {
			enableLayout(0,false);
		} else if (v == findViewById(R.id.buttonmenu_top_button_leads)) {
			// Validation runs only when moving forward from step 0. Going back to step 1 from a
			// later step skips it.
			enableLayout(1,this.layoutState<1);
		} else if (v == findViewById(R.id.buttonmenu_top_button_followup)) {
			// Jumping from step 0 goes through step 1 first, so the contact fields are validated
			// before the custom fields are.
			if(this.layoutState<1) {
				enableLayout(1,this.layoutState<1);
			}
			enableLayout(2,this.layoutState<2);
		} else if (v == findViewById(R.id.buttonmenu_top_button_continue)) {
			onContinuePressed();
		} else if (v instanceof RadioButton && this.layoutState==2) {
			for (int i=0; i < mailTemplate_radioGroup.getChildCount(); i++) {
				RadioButton radioButton = mailTemplate_radioGroup.getChildAt(i).findViewById(R.id.radioButton);
				if (radioButton != v) radioButton.setChecked(false); 
			}
			if (v.getTag()!=null)
				mailTemplate = (MailTemplate)v.getTag();
			else
				mailTemplate = null;
		}
	}
	
	/**
	 * Steps 0 and 1 advance with validation. Steps 2 and 3 go to goToMailPreviewOrFinish, which
	 * asks for a preview from step 2 and saves from step 3.
	 */
	private void onContinuePressed(){
		if (layoutState==0){
			enableLayout(1,true);
		} else if (layoutState==1){
			enableLayout(2,true);
		} else {
			if (layoutState>=2)
				goToMailPreviewOrFinish();
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.mDetector.onTouchEvent(ev);
       	return super.dispatchTouchEvent(ev);
    }

	/**
	 * Three display states: nothing scanned hides the row; scanned but unconfirmed shows the code
	 * in the default colour; a server answer shows it green when valid and red with an invalid
	 * mark when not.
	 */
	private void toggleScannedBarcodeField(){
		if (scanSuccess == false){ // waiting for result or result will follow
			if (scannedBarcode.equals("")) {
				scanned_barcode_textview.setText(getResources().getString(R.string.no_barcode_scanned));
				scanned_barcode_layout.setVisibility(View.GONE);
			} else {
				scanned_barcode_layout.setVisibility(View.VISIBLE);
				scanned_barcode_textview.setTextColor(Utils.getDefaultTextColor(this));
				scanned_barcode_textview.setText(getResources().getString(R.string.ticket) + ": " + scannedBarcode);
			}
		}
		if (scanSuccess){
			scanned_barcode_layout.setVisibility(View.VISIBLE);
			if (scanInvalidTicket){
				scanned_barcode_textview.setTextColor(ContextCompat.getColor(this,android.R.color.holo_red_light));
				scanned_barcode_textview.setText(getResources().getString(R.string.ticket) + ": " + scannedBarcode + " (" + getResources().getString(R.string.invalid) + "!"+ ")");
			} else {
				scanned_barcode_textview.setTextColor(ContextCompat.getColor(this,android.R.color.holo_green_light));
				scanned_barcode_textview.setText(getResources().getString(R.string.ticket) + ": " + scannedBarcode + " (" + getResources().getString(R.string.valid) + ")");
			}
		}
	}
	
	// check if user has entered proper values aka emailFormat; returns true if a field is missing or malformed
	private boolean enforceRequiredFields(String section){		
		// True means at least one field is missing or malformed. enableLayout refuses to move on
		// when it is true.
		boolean anyFieldInvalid = false;
		// Keeps focus on the first invalid field found. Later invalid fields still get their error
		// marks.
		boolean focusSet=false;
		
		for (Glue currentGlue : gluedValues) {
			if (section.equals("contact") && !currentGlue.parent.equals(layout_contact)) continue; // does not belong to current view in terms of glued parent
			if (section.equals("custom") && !currentGlue.parent.equals(layout_custom)) continue; // does not belong to current view in terms of glued parent
			
			// found corresponding field!
			String newValue = getValue(currentGlue.element.fieldInternalName);
			
			// check for email format!
			if (currentGlue.element.fieldInternalName.equals("email")) {	
				if (newValue != null && !newValue.equals("") && !Utils.EMAIL_PATTERN.matcher(newValue).matches()) {
					if (currentGlue.v instanceof TextInputLayout) {
						((TextInputLayout)currentGlue.v).setError(currentGlue.element.fieldRequired ? getResources().getString(R.string.error_field_not_wellformed_but_required) : getResources().getString(R.string.error_field_not_wellformed));		
						anyFieldInvalid = true;
					}
				} else if (!currentGlue.element.fieldRequired || (newValue != null  && !newValue.equals(""))){
					if (currentGlue.v instanceof TextInputLayout)
						((TextInputLayout)currentGlue.v).setError(null);		
				} else if (currentGlue.v instanceof TextInputLayout) {
					anyFieldInvalid = true;
					((TextInputLayout)currentGlue.v).setError(getResources().getString(R.string.error_field_required));		
				}
			} else {
				// check if all fields which are required are non-empty and set accordingly
				if (currentGlue.element.fieldRequired){
					if (newValue != null && !newValue.equals("")) {
						if (currentGlue.v instanceof ReactiveTextView)
							((ReactiveTextView)currentGlue.v).setError(null);
						else if (currentGlue.v instanceof TextInputLayout){
							((TextInputLayout)currentGlue.v).setErrorEnabled(false);
							((TextInputLayout)currentGlue.v).setError(null);
						} else if (currentGlue.v instanceof ContainerTextView){
							((ContainerTextView)currentGlue.v).setError(null);
						} else if (currentGlue.v instanceof ContainerSpinner) {
							((ContainerSpinner)currentGlue.v).setError(null);
						} else if (currentGlue.v instanceof ContainerRadioGroup) { 
							ContainerRadioGroup crg = (ContainerRadioGroup)currentGlue.v;
							for (int i=0;i< crg.getChildCount();i++) {
								RadioButton box = (RadioButton)crg.getChildAt(i);
								box.setError(null);
							}
						} else if (currentGlue.v instanceof ContainerCheckboxList) { 
							ContainerCheckboxList ccl = (ContainerCheckboxList)currentGlue.v;
							for (int i=0;i< ccl.boxes.size();i++) {
								CheckBox box = ccl.boxes.get(i);
								box.setError(null);
							}
						}
					} else {
						anyFieldInvalid = true;
						if (currentGlue.v instanceof ReactiveTextView)
							((ReactiveTextView)currentGlue.v).setError(getResources().getString(R.string.error_field_required));
						else if (currentGlue.v instanceof TextInputLayout){
							((TextInputLayout)currentGlue.v).setErrorEnabled(true);
							((TextInputLayout)currentGlue.v).setError(getResources().getString(R.string.error_field_required));		
						} else if (currentGlue.v instanceof ContainerTextView){
							((ContainerTextView)currentGlue.v).setError(getResources().getString(R.string.error_field_required));
						} else if (currentGlue.v instanceof ContainerSpinner) {
							((ContainerSpinner)currentGlue.v).setError(getResources().getString(R.string.error_field_required));
						} else if (currentGlue.v instanceof ContainerRadioGroup) { 
							ContainerRadioGroup crg = (ContainerRadioGroup)currentGlue.v;
							for (int i=0;i< crg.getChildCount();i++) {
								RadioButton box = (RadioButton)crg.getChildAt(i);
								box.setError(getResources().getString(R.string.error_field_required));
							}
						} else if (currentGlue.v instanceof ContainerCheckboxList) { 
							ContainerCheckboxList ccl = (ContainerCheckboxList)currentGlue.v;
							for (int i=0;i< ccl.boxes.size();i++) {
								CheckBox box = ccl.boxes.get(i);
								box.setError(getResources().getString(R.string.error_field_required));
							}
						} else { // fallback if error notification method is not implemented
							new AlertDialog.Builder(this)
						   	.setIcon(android.R.drawable.ic_dialog_alert)
						   	.setTitle(R.string.error_field_required)
						   	.setMessage(currentGlue.element.fieldLabel + ": " + getString(R.string.error_field_required))
						   	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   		public void onClick(DialogInterface dialog, int whichButton) {
						   			// nothing
						   		}
						   	})
						   	.show();
						}
					}
				}
			}
			// Checkbox lists scroll to their last box, which places the whole list in view.
			if (anyFieldInvalid && !focusSet){
				if (currentGlue.v instanceof ContainerCheckboxList) {
					ContainerCheckboxList ccl = (ContainerCheckboxList)currentGlue.v;
					CheckBox box = ccl.boxes.get(ccl.boxes.size()-1);
					box.requestFocus();
					scrollView_formElements.requestChildFocus(box, box);
				} else {
					currentGlue.v.requestFocus();
					scrollView_formElements.requestChildFocus(currentGlue.v, currentGlue.v);
				}
				focusSet = true;
			}
		}
		return anyFieldInvalid;
	}
	
	/**
	 * allowPartialMatch is false, so a stored value only fills a field when it matches exactly.
	 */
	private void populateFieldWithSavedData(){
		for (String internalName : savedData.dataContact.keySet()) {
			setFieldToValue(internalName, savedData.dataContact.get(internalName), false);
		}
		
		for (String internalName : savedData.dataCustom.keySet()) {
			setFieldToValue(internalName, savedData.dataCustom.get(internalName), false);
		}
	}

	/**
	 * Rebuilds the step-2 list from scratch each time the step is entered, so a changed email
	 * field is taken into account. It holds one radio button per generated mail template and a
	 * final no-email option that saves without mailing.
	 */
	private void populateMailTemplateLayout(){
		
		layout_mailTemplate.removeAllViews();		

		TextView mailTemplate_title = new TextView(this);
		mailTemplate_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mailTemplate_title.setText(getResources().getString(R.string.choose_email_template));
		mailTemplate_title.setPadding(Utils.getPixelCountWidth(this,5), 30, Utils.getPixelCountWidth(this,3), 30);
		
		layout_mailTemplate.addView(Utils.getSeparator(this,2,0,0));
		layout_mailTemplate.addView(mailTemplate_title);
		layout_mailTemplate.addView(Utils.getSeparator(this,2,0,5));
		
		mailTemplate_radioGroup = new RadioGroup(this);
		mailTemplate_radioGroup.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mailTemplate_radioGroup.setPadding(Utils.getPixelCountWidth(this,2), 0, 0, 0);
		
		// Returns "" when the form has no email field, which makes emailFormat false and disables
		// every template.
		String email = getValue("email");
		boolean emailFormat = !email.equals("") && Utils.EMAIL_PATTERN.matcher(email).matches();
		
		// The loop variable shadows the mailTemplate field, so this.mailTemplate below refers to
		// the current selection.
		for (MailTemplate mailTemplate : session.generatedMailTemplates) {
			LinearLayout radioButtonLayout = (LinearLayout)layoutInflater.inflate(R.layout.radiobutton_with_checkmark, null);
			RadioButton radioButton = radioButtonLayout.findViewById(R.id.radioButton);
            
			
			radioButton.setTag(mailTemplate);
            radioButton.setText(mailTemplate.displayStringLong + 
					" ("+mailTemplate.languageFullName+")");
            radioButton.setOnClickListener(this);
           	mailTemplate_radioGroup.addView(radioButtonLayout);
			
           	// Without a well-formed address, templates stay listed but cannot be chosen, and a red
           	// note is appended to the label on a new line.
           	if (!emailFormat){
	           	// disable my radiobuttons obviously
	           	radioButton.setEnabled(false);
	           	radioButton.setText(mailTemplate.displayStringLong + 
						" ("+mailTemplate.languageFullName+")"+"\n");
	            SpannableString sb = new SpannableString(getResources().getString(R.string.no_email_added));
	        	sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            radioButton.append(sb);
	            radioButton.setTextColor(Utils.getDefaultTextColor(this));
	        }
      
           	// Restores the previous selection when the user comes back to this step, but only
           	// while the address is still valid.
           	if (emailFormat && this.mailTemplate==mailTemplate) radioButton.setChecked(true);
		}
		
		// The last option carries no tag, so selecting it sets mailTemplate to null in onClick.
		LinearLayout radioButtonLayout = (LinearLayout)layoutInflater.inflate(R.layout.radiobutton_with_checkmark, null);
		RadioButton radioButton = radioButtonLayout.findViewById(R.id.radioButton);
        radioButton.setText(getResources().getString(R.string.no_email)+"  -  ");
        SpannableString sb = new SpannableString(getResources().getString(R.string.save_lead));
    	sb.setSpan(new ForegroundColorSpan(Utils.getDefaultTextColor(this)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        radioButton.append(sb);
        radioButton.setOnClickListener(this);
        mailTemplate_radioGroup.addView(radioButtonLayout);
       	// Forcing mailTemplate to null here keeps a template chosen earlier from being used after
       	// the email became invalid.
       	if (!emailFormat || this.mailTemplate==null) {
       		radioButton.setChecked(true);	
       		this.mailTemplate=null;
       	}
		// For a reopened lead, templates already sent are marked with a checkmark. The stored key
		// is the template id followed by the language code, so id "7" with language "de" is stored
		// as "7de".
		if (savedData!=null)
			for (int i=0; i < mailTemplate_radioGroup.getChildCount(); i++) {
				RadioButton retrieved = mailTemplate_radioGroup.getChildAt(i).findViewById(R.id.radioButton);
				if (retrieved.getTag()!=null && savedData.sentMailTemplates.contains(((MailTemplate)retrieved.getTag()).mailTemplateId + ((MailTemplate)retrieved.getTag()).languageCode)) {
					mailTemplate_radioGroup.getChildAt(i).findViewById(R.id.imageview_checkmark).setVisibility(View.VISIBLE);
				}
			}
       	layout_mailTemplate.addView(mailTemplate_radioGroup);
	}
	
	/**
	 * The only method that changes the visible step. With checkIfEnoughDataToContinue, steps 0 and
	 * 1 validate their own section first and return false without changing anything when a field
	 * is invalid. Leaving steps 2 or 3 has nothing to validate. Returns true otherwise.
	 */
	private boolean enableLayout(int newState, boolean checkIfEnoughDataToContinue) {
		Log.v("AddLeads", "layout state: " +	 layoutState + ", new: " + newState);
		if (checkIfEnoughDataToContinue){
			boolean anyFieldInvalid = false;
			if (layoutState==0){
				anyFieldInvalid = enforceRequiredFields("contact");
			} else if (layoutState==1) {
				anyFieldInvalid = enforceRequiredFields("custom");
			} 
			if (anyFieldInvalid){
				Utils.note(this, getResources().getString(R.string.error_some_field_required));
				return false;
			}
		}
		// Assigned before the focus is cleared and the views are switched, so everything below
		// acts on the new step.
		layoutState = newState;
		
		// hide keyboard 
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(NewLeadActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			clearFocus();
		}
		
		// The scan buttons are hidden on every step but step 0, whose branch shows them (the card
		// button only with the business-card module on). hideButtonInMenu skips a button that the
		// closed menu has already hidden, so such a button is taken out of the menu (GONE) directly.
		if (layoutState != 0) for (FloatingActionButton scanButton : new FloatingActionButton[] {fab_scanbusinesscard, fab_scanticket}) {
			if (scanButton.isHidden()) scanButton.setVisibility(View.GONE);
			else scanButton.hideButtonInMenu(true);
		}
		
		// Only step 0 places the form below the scanned barcode row. The other steps hide that row
		// and anchor the form below the top menu separator.
		if (layoutState==0){
			// Alignment of ScrollView
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.scanned_barcode_layout);  //new rule
			scrollView_formElements.setLayoutParams(params); //causes layout update
			
			layout_contact.setVisibility(View.VISIBLE);
			layout_custom.setVisibility(View.GONE);
			layout_mailTemplate.setVisibility(View.GONE);
			mailTemplatePreview_layout.setVisibility(View.GONE);

			if (session.getModuleBusinesscardActive()) fab_scanbusinesscard.showButtonInMenu(true);
			fab_scanticket.showButtonInMenu(true);
			toggleScannedBarcodeField();
		} else if (layoutState==1){
			// Alignment of ScrollView
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.buttonmenu_separator);  //new rule
			scrollView_formElements.setLayoutParams(params); //causes layout update
			
			scanned_barcode_layout.setVisibility(View.GONE);
			layout_custom.setVisibility(View.VISIBLE);
			layout_contact.setVisibility(View.GONE);
			layout_mailTemplate.setVisibility(View.GONE);
			mailTemplatePreview_layout.setVisibility(View.GONE);
		} else if (layoutState==2) {
			// With no mail templates there is nothing to choose, so the lead is saved and the
			// activity closes. It returns true before the menu is recoloured.
			if (session.generatedMailTemplates.size()==0){
				saveLeadOffline();
				Utils.note(this, getString(R.string.no_mail_template_detected_into));
		   		finish();
				return true;
			}
			// Alignment of ScrollView
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.buttonmenu_separator);  //new rule
			scrollView_formElements.setLayoutParams(params); //causes layout update
			
			scanned_barcode_layout.setVisibility(View.GONE);
			populateMailTemplateLayout();
			layout_mailTemplate.setVisibility(View.VISIBLE);
			layout_contact.setVisibility(View.GONE);
			layout_custom.setVisibility(View.GONE);
			mailTemplatePreview_layout.setVisibility(View.GONE);
		} else if (layoutState==3) {
			
			// Alignment of ScrollView
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.buttonmenu_separator);  //new rule
			scrollView_formElements.setLayoutParams(params); //causes layout update
			
			scanned_barcode_layout.setVisibility(View.GONE);
			layout_mailTemplate.setVisibility(View.GONE);
			layout_contact.setVisibility(View.GONE);
			layout_custom.setVisibility(View.GONE);
			mailTemplatePreview_layout.setVisibility(View.VISIBLE);
		}
		// Steps 0 to 2 make their menu label bold; step 3 leaves every label normal.
		colorTopMenuTextviews(newState);
		return true;
	}
	
	/**
	 * Recolours the three top menu labels to match the branding colour. A brightness below 0.5
	 * gives white text, anything else the dark primary text colour. Only the label of the selected
	 * step becomes bold.
	 */
	private void colorTopMenuTextviews(int selected){
		TextView data = findViewById(R.id.buttonmenu_top_button_data_textview);
		TextView leads = findViewById(R.id.buttonmenu_top_button_leads_textview);
		TextView followup = findViewById(R.id.buttonmenu_top_button_followup_textview);
		data.setTypeface(null, Typeface.NORMAL);
		leads.setTypeface(null, Typeface.NORMAL);
		followup.setTypeface(null, Typeface.NORMAL);

		double brightness = Utils.getColorBrightness(Color.parseColor(session.getBrandingColor()));
		int color;
		color = ContextCompat.getColor(this,android.R.color.primary_text_light);
		if (brightness < 0.5) { 
			color = ContextCompat.getColor(this,android.R.color.white);
		} 
		data.setTextColor(color);
		leads.setTextColor(color);
		followup.setTextColor(color);
		switch (selected) {
		case 0:
			data.setTypeface(null, Typeface.BOLD);
			break;
		case 1:
			leads.setTypeface(null, Typeface.BOLD);
			break;
		case 2:
			followup.setTypeface(null, Typeface.BOLD);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the widgets for one section's elements in list order and appends them to layout.
	 * fieldType picks the widget kind. Input widgets are also added to gluedValues with layout as
	 * their parent, which is how later code knows which section a field belongs to.
	 */
	@SuppressWarnings("rawtypes")
	private void addFormElementsToView(ArrayList<FormElements> elements, LinearLayout layout) {
		for (int i = 0; i < elements.size(); i++) {
			final FormElements element = elements.get(i);
			
			Log.v("AddLeads", "Creating View for Element: " + element.toString());

			// Spacing is added only in the custom section, above every element, including static
			// ones.
			if (layout == layout_custom)
				layout.addView(Utils.getInvisibleSeparator(this,40,0,0));
			
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Statics
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			if (element.fieldType.equals("none") && !element.type.equals("title") ){ // Freetext
				TextView freetext = new TextView(this);
				freetext.setText(element.fieldLabel);
				freetext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				freetext.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				freetext.setTextColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
				layout.addView(freetext);
			} else if (element.fieldType.equals("freeText") && element.type.equals("field") ||
					element.fieldType.equals("none") && element.type.equals("title") ){ // Title
				Log.v("AddLeads", "Creating title field");
				TextView title = new TextView(this);
				title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				title.setText(element.fieldLabel);
				title.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				title.setGravity(Gravity.CENTER);
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(title);
				layout.addView(Utils.getSeparator(this,1,25,0));
			} else if (element.fieldType.equals("input") || element.fieldType.equals("textarea")){ // single or multi-line free text field
				
				TextInputLayout textInputLayout = (TextInputLayout)layoutInflater.inflate(R.layout.fancy_edit_text,null);
				TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.textinputedittext);

				// limit the input length via InputFilter
				textInputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(element.maxLength)});
				
				textInputLayout.setHint(element.fieldLabel);
				textInputEditText.setOnFocusChangeListener(new Utils.MyOnFocusChangeListener(textInputEditText));
				if (element.fieldType.equals("textarea"))
					textInputEditText.setMaxLines(4);
				if (element.type!=null&&element.type.equals("fieldLeftTextRight")) {
					textInputEditText.setGravity(Gravity.RIGHT);
					textInputLayout.setGravity(Gravity.RIGHT);
				}
				// Gives the keyboard an email layout. The format itself is checked only in
				// enforceRequiredFields.
				if (element.fieldInternalName.equals("email")){
					textInputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				layout.addView(textInputLayout);
				gluedValues.add(new Utils.Glue(textInputLayout, layout, element, null));
			}
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Dropdown
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("dropdown")){
				RelativeLayout dropdownLayout = new RelativeLayout(this);
				dropdownLayout.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				dropdownLayout.setPadding(Utils.getPixelCountWidth(this,1), Utils.getPixelCountWidth(this,2), Utils.getPixelCountWidth(this,4), Utils.getPixelCountWidth(this,2));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ImageView dropdownArrow = new ImageView(this);
				dropdownArrow.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.down_select_arrow));

				Utils.changeImageviewIconColorBasedOnBackground(this, dropdownArrow,Utils.getColorBrightness(Utils.getDefaultBackgroundColor(this)),Utils.getDefaultTextColor(this));

				dropdownLayout.addView(dropdownArrow,params);
		        
		        ReactiveTextView choice = new ReactiveTextView(this);
		        choice.setText("");
		        choice.setHint(element.fieldLabel);
		        choice.setGravity(Gravity.START);
		        choice.formElement = element;
		        // open the choice screen unless a swipe gesture just happened
		        dropdownLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// A tap up to 40 ms after a fling is taken as the end of that swipe and
						// ignored.
						if (lastGestureTriggeredTime<System.currentTimeMillis()-40){
							Intent intent = new Intent(NewLeadActivity.this, DropdownChoiceActivity.class);
							intent.putExtra("formElement",element);
							startActivityForResult(intent, DropdownChoiceActivity.REQUEST_CODE_OUTSIDE_ELEMENT);
						}
					}
				});
		        dropdownLayout.addView(choice);
				
				layout.addView(dropdownLayout);

				
				// The fourth Glue argument is the value map passed through Utils.reverse.
				// getInternalValueName uses it to turn a shown label back into the stored value.
				gluedValues.add(new Utils.Glue(choice, layout, element, Utils.reverse(element.fieldValues)));
			}
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Radio Buttons
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("radioButtonList")){

				TextView title = new TextView(this);
				title.setLayoutParams(new ViewGroup.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				title.setText(element.fieldLabel);
				title.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				title.setGravity(Gravity.CENTER);
				ContainerRadioGroup radioGroup = new Utils.ContainerRadioGroup(this,element);
				radioGroup.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				radioGroup.setPadding(Utils.getPixelCountWidth(this,2), 0, 0, 0);

				// Buttons follow the iteration order of fieldValues.values(), and setFieldToValue
				// finds a button by matching its text to a label.
				for (String value : element.fieldValues.values()) { 
		        	RadioButton radioButton = new RadioButton(this);
		            radioButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		            radioButton.setText(value);
		            radioGroup.addView(radioButton);
				}
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(title);
				layout.addView(Utils.getSeparator(this,1,25,0));
				layout.addView(radioGroup);
				layout.addView(Utils.getSeparator(this,1,0,0));
				gluedValues.add(new Utils.Glue(radioGroup, layout, element, Utils.reverse(element.fieldValues)));
			}
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Checkbox
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("checkbox")){
				
				CheckBox checkbox = new CheckBox(this);
		        checkbox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		        checkbox.setText(element.fieldLabel);
		        LinearLayout checkboxLayout = new LinearLayout(this);
		        checkboxLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		        checkboxLayout.setPadding(Utils.getPixelCountWidth(this,4), 0, 0, 0);
		        checkboxLayout.addView(checkbox);
		        layout.addView(checkboxLayout);
		        gluedValues.add(new Utils.Glue(checkbox, layout, element,null));
		        
			}
			else if (element.fieldType.equals("checkboxList")){
				
				ContainerCheckboxList containerCheckboxList = new ContainerCheckboxList(this, element);
		        containerCheckboxList.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		        containerCheckboxList.setText(element.fieldLabel);
		        containerCheckboxList.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
		        containerCheckboxList.setGravity(Gravity.CENTER);
		        
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(containerCheckboxList);
				layout.addView(Utils.getSeparator(this,1,25,0));
				
				for (String key : element.fieldValues.keySet()) {
					String value = element.fieldValues.get(key);
					CheckBox checkbox = new CheckBox(this);
					checkbox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					checkbox.setText(value);
			        LinearLayout checkboxLayout = new LinearLayout(this);
			        checkboxLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			        checkboxLayout.setPadding(Utils.getPixelCountWidth(this,2), 0, 0, 0);
			        checkboxLayout.addView(checkbox);
			        layout.addView(checkboxLayout);
			        // Boxes are registered in keySet order. getValue depends on this when it pairs
			        // the box at index i with the i-th key.
			        containerCheckboxList.addCheckbox(key,checkbox); // add value
				}
		        gluedValues.add(new Utils.Glue(containerCheckboxList, layout, element,element.fieldValues));
			}
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Slider
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("slider")){
				
				TextView title = new TextView(this);
				title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				title.setText(element.fieldLabel);
				title.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				title.setGravity(Gravity.CENTER);
				
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(title);
				layout.addView(Utils.getSeparator(this,1,25,0));
				TextView display = new TextView(this);
				display.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				display.setGravity(Gravity.CENTER);
				title.setText(element.fieldLabel);
				// Raw ArrayList, because fieldValues.values() is copied into a list for index
				// access.
				MySeekBar slider = createSeekBar(display, new ArrayList(element.fieldValues.values()));
				slider.setPadding(Utils.getPixelCountWidth(this,2), 0, 0, 0);
				layout.addView(slider);
				layout.addView(display);
				gluedValues.add(new Utils.Glue(slider, layout, element, Utils.reverse(element.fieldValues)));
				
			}
			
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// Date
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("date")){
				
				TextView title = new TextView(this);
				title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				title.setText(element.fieldLabel);
				title.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				title.setGravity(Gravity.CENTER);
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(title);
				layout.addView(Utils.getSeparator(this,1,25,0));
				LinearLayout dateTextButtonDeleteRowLayout = new LinearLayout(this);
				dateTextButtonDeleteRowLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateTextButtonDeleteRowLayout.setPadding(Utils.getPixelCountWidth(this,2), 10, 0, 0);
				TextView dateLabel = new TextView(this);
				dateLabel.setText(getResources().getString(R.string.date));
				dateLabel.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateLabel.setTextColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
				dateLabel.setPadding(0, 10, 12, 20);
				dateTextButtonDeleteRowLayout.addView(dateLabel);
				// Final so the picker and delete listeners below can capture it.
				final ContainerTextView dateTime = new Utils.ContainerTextView(this);
				dateTime.setText("");
				dateTime.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateTime.setPadding(10, 0, 15, 0);
				final TextView chooseDateButton = new TextView(this);
				chooseDateButton.setText(getResources().getString(R.string.button_choose_date));
				chooseDateButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				chooseDateButton.setPadding(10, 6, 10, 6); 
				chooseDateButton.setBackgroundResource(R.drawable.rectangle_border); 
				final ImageButton deleteButton = new ImageButton(this);
				deleteButton.setBackgroundResource(R.drawable.delete_icon);
				deleteButton.setLayoutParams(new ViewGroup.LayoutParams(Utils.getPixelCountWidth(this,5), Utils.getPixelCountWidth(this,5)));//Icon size
				// Clears the date and brings the choose button back. An empty text counts as no
				// value in gatherValues and enforceRequiredFields.
				deleteButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						clearFocus();
						dateTime.setText("");
						v.setVisibility(View.GONE);
						chooseDateButton.setVisibility(View.VISIBLE);
					}
				});
				deleteButton.setVisibility(View.GONE);
				
				// Both the date text and the button open the picker. The fragment writes the
				// result into dateTime and updates the two buttons.
				OnClickListener dateChooser = new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearFocus();
						DatePickerFragment newFragment = new DatePickerFragment(dateTime,chooseDateButton,deleteButton);
					    newFragment.show(getFragmentManager(), "datePicker");
					}
				};
				chooseDateButton.setOnClickListener(dateChooser);
				dateTime.setOnClickListener(dateChooser);
				dateTextButtonDeleteRowLayout.addView(dateTime);
				dateTextButtonDeleteRowLayout.addView(chooseDateButton);
				dateTextButtonDeleteRowLayout.addView(deleteButton);
				// setFieldToValue uses these references to show the delete button when a restored
				// value fills the field.
				dateTime.addButton = chooseDateButton;
				dateTime.removeButton = deleteButton;
				layout.addView(dateTextButtonDeleteRowLayout);
				gluedValues.add(new Utils.Glue(dateTime, layout, element,null));
			}
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			// DateAndTime
			// --------------------------------------------------------------------------------------------------------------------------------------------------
			else if (element.fieldType.equals("dateAndTime")){
				
				TextView title = new TextView(this);
				title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				title.setText(element.fieldLabel);
				title.setPadding(Utils.getPixelCountWidth(this,5), 0, Utils.getPixelCountWidth(this,5), 0);
				title.setGravity(Gravity.CENTER);
				layout.addView(Utils.getSeparator(this,1,0,25));
				layout.addView(title);
				layout.addView(Utils.getSeparator(this,1,25,0));
				LinearLayout dateTextButtonDeleteRowLayout = new LinearLayout(this);
				dateTextButtonDeleteRowLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateTextButtonDeleteRowLayout.setPadding(Utils.getPixelCountWidth(this,2), 10, 0, 0);
				TextView dateLabel = new TextView(this);
				dateLabel.setText(getResources().getString(R.string.datetime));
				dateLabel.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateLabel.setTextColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
				dateLabel.setPadding(0, 10, 12, 20);
				dateTextButtonDeleteRowLayout.addView(dateLabel);
				final ContainerTextView dateTime = new Utils.ContainerTextView(this);
				
				dateTime.setText("");
				dateTime.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				dateTime.setPadding(10, 0, 15, 0);
				final TextView chooseDateButton = new TextView(this);
				chooseDateButton.setText(getResources().getString(R.string.button_choose_date));
				chooseDateButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				chooseDateButton.setPadding(10, 6, 10, 6); 
				chooseDateButton.setBackgroundResource(R.drawable.rectangle_border); 
				final ImageButton deleteButton = new ImageButton(this);
				deleteButton.setBackgroundResource(R.drawable.delete_icon);
				deleteButton.setLayoutParams(new ViewGroup.LayoutParams(Utils.getPixelCountWidth(this,5), Utils.getPixelCountWidth(this,5)));//Icon size
				deleteButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						clearFocus();
						dateTime.setText("");
						v.setVisibility(View.GONE);
						chooseDateButton.setVisibility(View.VISIBLE);
					}
				});
				deleteButton.setVisibility(View.GONE);
				// time picker is shown first, the date picker on top of it
				OnClickListener dateChooser = new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearFocus();
						// The date dialog is shown after the time dialog and sits on top, so the
						// date is set first and onTimeSet then appends the time to it. Cancelling
						// either dialog clears the whole text.
						DialogFragment newFragment = new TimePickerFragment(dateTime,chooseDateButton,deleteButton);
					    newFragment.show(getFragmentManager(), "timePicker");
					    newFragment = new DatePickerFragment(dateTime,chooseDateButton,deleteButton);
					    newFragment.show(getFragmentManager(), "datePicker");
					}
				};
				chooseDateButton.setOnClickListener(dateChooser);
				dateTime.setOnClickListener(dateChooser);
				dateTextButtonDeleteRowLayout.addView(dateTime);
				dateTextButtonDeleteRowLayout.addView(chooseDateButton);
				dateTextButtonDeleteRowLayout.addView(deleteButton);
				dateTime.addButton = chooseDateButton;
				dateTime.removeButton = deleteButton;
				layout.addView(dateTextButtonDeleteRowLayout);
				gluedValues.add(new Utils.Glue(dateTime, layout, element,null));
			} else {
				Log.i("AddLeads", "WARNING: \""+element.fieldType+"\" not included, unknown fieldType");
			}
		}
	}
	
	/**
	 * Focus is dropped before pickers open and before steps change, so the focused view's
	 * listeners run before the field's text is replaced.
	 */
	private void clearFocus(){
		View v = getCurrentFocus(); 
        if (v != null) { 
        	v.clearFocus(); 
        }
	}
	
	/**
	 * The progress is used as an index into items, starting at the first label.
	 * Utils.MyOnSeekbarChangeListener updates the display text as the position changes.
	 */
	private MySeekBar createSeekBar(TextView display, ArrayList<String> items) {
		MySeekBar seekbar = new MySeekBar(this,display,items);
		seekbar.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		seekbar.setProgress(0);
		// The progress is an index into items, so the max is the last index. Three items give
		// positions 0 to 2.
		seekbar.setMax(items.size() - 1);	
		seekbar.setSecondaryProgress(0); 
		seekbar.setProgressDrawable(ContextCompat.getDrawable(this,R.drawable.progress));
		seekbar.setOnSeekBarChangeListener(new Utils.MyOnSeekbarChangeListener(display,items));
		return seekbar;

	}
	
	/** Shows the new lead popup menu */
	public void showPopupMenu(View v) {
    	PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.new_lead, popup.getMenu());
		
		MenuItem delete_portrait = popup.getMenu().findItem(R.id.button_newlead_delete_photo_actionbarmenu);
		if (fotoUri == null) delete_portrait.setVisible(false);

		MenuItem delete_businesscard = popup.getMenu().findItem(R.id.button_newlead_delete_businesscard_actionbarmenu);
		if (businessCardUri == null) delete_businesscard.setVisible(false);

		MenuItem delete_audio = popup.getMenu().findItem(R.id.button_newlead_delete_audio_actionbarmenu);
		if (recordedAudioUri == null) delete_audio.setVisible(false);

		MenuItem delete_signature = popup.getMenu().findItem( R.id.button_newlead_delete_signature_actionbarmenu);
		if (signatureUri == null) delete_signature.setVisible(false);
	
		MenuItem delete_sketch = popup.getMenu().findItem( R.id.button_newlead_delete_sketch_actionbarmenu);
		if (sketchUri == null) delete_sketch.setVisible(false);
		
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	/** Menu Event handler */
	public boolean onMenuItemClick(MenuItem item) {
		Log.v("AddLeads", "Clicked menu item " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.button_newlead_delete_photo_actionbarmenu:
			new File(fotoUri.getPath()).delete();
			fotoUri = null;
			Utils.note(this, getResources().getString(R.string.delete_photo_success));
			item.setEnabled(false);
			return true;
			
		case R.id.button_newlead_portrait_actionbarmenu:
			takeFoto();
			return true;
			
		case R.id.button_newlead_delete_businesscard_actionbarmenu:
			new File(businessCardUri.getPath()).delete();
			businessCardUri = null;
			
			// Re-running the preview code with a null URI hides the card image.
			addPossibleBusinesscardToDataContact(layout_contact);
			
			Utils.note(this, getResources().getString(R.string.delete_businesscard_success));
			item.setEnabled(false);
			return true;
			
		case R.id.button_newlead_delete_audio_actionbarmenu:
			new File(recordedAudioUri.getPath()).delete();
			recordedAudioUri = null;
			Utils.note(this, getResources().getString(R.string.delete_audio_success));
			item.setEnabled(false);
			return true;
			
		case R.id.button_newlead_delete_signature_actionbarmenu:
			new File(signatureUri.getPath()).delete();
			signatureUri = null;
			Utils.note(this, getResources().getString(R.string.delete_signature_success));
			item.setEnabled(false);
			return true;
	
		case R.id.button_newlead_delete_sketch_actionbarmenu:
			new File(sketchUri.getPath()).delete();
			sketchUri = null;
			Utils.note(this, getResources().getString(R.string.delete_sketch_success));
			item.setEnabled(false);
			return true;

		case R.id.button_newlead_recordaudio_actionbarmenu:
			recordAudio();
			return true;
		
		case R.id.button_newlead_signature_actionbarmenu:
			takeSignature();
			return true;
		
		case R.id.button_newlead_sketch_actionbarmenu:
			takeSketch();
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * From step 2, a missing network or the no-email choice saves at once. Otherwise the mail
	 * preview is requested, and onTaskCompleted shows step 3 when the answer arrives. From step 3
	 * the lead is saved.
	 */
	private void goToMailPreviewOrFinish() {
		if (layoutState==2) {
			if (!session.isNetworkAvailable() || mailTemplate==null) {
				saveLeadOffline();
		   		finish();
			} else {
				
				// This LeadData is built only for the preview request. The saved lead is built
				// again in saveLeadOffline, with the scan state and media added.
				LeadData newLead = generateLead();
				session.getMailPreview(this, newLead);
				
				progress = Utils.showProgress(this, null, progress,true, SessionHandler.RequestType.getMailPreview);
			}
		} else if (layoutState==3) {
			saveLeadOffline();
	   		finish();
		}
	}
	
	/**
	 * Builds the final LeadData from the form and adds what generateLead leaves out: the guest id
	 * of a reopened lead, the scan state, the media paths that are set, and the current username
	 * as owner. The session then stores it.
	 */
	private void saveLeadOffline(){
		intentionallySaved = true;
		LeadData newLead = generateLead();
		// Keeping the guest id makes saving a reopened lead update the same guest rather than
		// create a new one.
		if (this.savedData!=null) newLead.setGuestId(this.savedData.getGuestId()); 
		newLead.setScannedBarcode(scannedBarcode);
		newLead.setScanSuccess(scanSuccess);
		newLead.setScanInvalidTicket(scanInvalidTicket);
		
		if(fotoUri != null) newLead.setPortraitUri(fotoUri.toString());
		if(recordedAudioUri != null) newLead.setRecordedAudioUri(recordedAudioUri.toString());
		if(signatureUri != null) newLead.setImageSignatureUri(signatureUri.toString());
		if(sketchUri != null) newLead.setImageSketchUri(sketchUri.toString());
		if(businessCardUri != null) newLead.setBusinesscardUri(businessCardUri.toString());
		
		newLead.setOwner(session.getLastUsername());
		session.saveLeadOffline(newLead);
		Utils.note(this, getResources().getString(R.string.lead_aquisition_successful));
	}
	
	/**
	 * The end time is taken at call time. Without a chosen mail template, its id and language are
	 * empty strings. Sent templates come from the reopened lead, or null for a new one.
	 */
	private LeadData generateLead(){
		return new LeadData(	// GenerateNewLead
				timeStarted, ""+Utils.getTimeStamp(), 
				mailTemplate==null?"":mailTemplate.mailTemplateId, 
				mailTemplate==null?"":mailTemplate.languageCode, 
				gatherValues("contact"), gatherValues("custom"), // gather form values
				chosenTemplate.languageCode, // chosen leadform language
				session.getInstanceId(), session.getEventId(),
				session.getDataVersion(), chosenTemplate.leadFormId,
				savedData!=null?savedData.sentMailTemplates:null
				);
	}
	
	@Override
	public void onBackPressed(){
		progress = Utils.showProgress(this, null, progress,false, SessionHandler.RequestType.anyOnline);
		if (layoutState<=0)
			askForSaveOrDiscardBeforeFinish();
		else
			enableLayout(layoutState-1,false);
	}
	
	/**
	 * Each recording replaces the previous one: the old file is deleted first, and
	 * AudioRecordActivity writes to a new temp file whose path it receives.
	 */
	private void recordAudio(){
		if (this.recordedAudioUri!=null)
			new File(recordedAudioUri.getPath()).delete();
		this.recordedAudioUri = getContentUriForFile("Audio"+"-"+ Utils.getTimeStamp(), ".mp4");
		Intent intent = new Intent(this, AudioRecordActivity.class);
    	intent.putExtra("fileuri", recordedAudioUri.getPath());
		startActivityForResult(intent, REQUEST_CODE_RECORD_AUDIO); 
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PHOTO_FOR_PORTRAIT:
                    takeFoto();
                    break;
                case REQUEST_CODE_TAKE_PHOTO_FOR_BUSINESSCARD:
                    scanCard();
                    break;
                case REQUEST_CODE_SCAN_BARCODE:
                    scanBarcode();
                    break;
            }
        }
    }
	
	/**
	 * Runs only once camera access is available. Otherwise Utils.checkCameraAccess takes the
	 * request code, and onRequestPermissionsResult calls this method again after the permission is
	 * granted.
	 */
	private void takeFoto(){
		if (Utils.checkCameraAccess(this, REQUEST_CODE_TAKE_PHOTO_FOR_PORTRAIT)) {
			if (this.fotoUri != null)
				new File(fotoUri.getPath()).delete();
			this.fotoUri = getContentUriForFile("Foto"+"-"+ Utils.getTimeStamp(), ".jpg");
			Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getContentProviderUri(fotoUri));
			startActivityForResult(photoIntent, REQUEST_CODE_TAKE_PHOTO_FOR_PORTRAIT); 
		}
	}

	// Stacks all selected photos vertically into one image with a width of 1200 px
	private void saveCombinedImage(){
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		Double newWidth = Double.valueOf(1200);
		Integer totalHeight = 0;
		for (Uri imageUri : selectedImageUris) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				// Each source file is deleted as soon as it has been loaded, so only the merged
				// image remains on disk.
				new File( imageUri.getPath() ).delete(); 
				Double scaleFactor = newWidth / bitmap.getWidth();
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth.intValue(), (int) (bitmap.getHeight()*scaleFactor), false);
				bitmaps.add(bitmap);
				totalHeight += bitmap.getHeight();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The series ends here, so the next portrait starts a new list.
		selectedImageUris.clear(); 
		Bitmap combinedBitmap = Bitmap.createBitmap(newWidth.intValue(), totalHeight, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(combinedBitmap);
		
		Integer offset = 0;
		for (Bitmap subBitmap : bitmaps) {
			comboImage.drawBitmap(subBitmap, 0, offset, null);
			offset += subBitmap.getHeight(); 
		}
		fotoUri = getContentUriForFile("Foto"+"-"+ Utils.getTimeStamp(), ".jpg");
		try (FileOutputStream out = new FileOutputStream(fotoUri.getPath())) {
		   combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * The old signature file is deleted first, and CaptureSignatureActivity draws into the new
	 * path given as signaturePath.
	 */
	private void takeSignature(){
		if (signatureUri != null)
			new File(signatureUri.getPath()).delete();
		signatureUri = getContentUriForFile("Signature"+"-"+ Utils.getTimeStamp(), ".png");
		Intent intent = new Intent(NewLeadActivity.this, CaptureSignatureActivity.class);  
		intent.putExtra("signaturePath", signatureUri.getPath());
		startActivityForResult(intent, REQUEST_CODE_TAKE_SIGNATURE); 
	}
	
	/**
	 * Opens the same capture activity as a signature, told apart only by the sketchPath extra key.
	 */
	private void takeSketch(){
		if (sketchUri != null)
			new File(sketchUri.getPath()).delete();
		sketchUri = getContentUriForFile("Sketch"+"-"+ Utils.getTimeStamp(), ".png");
		Intent intent = new Intent(NewLeadActivity.this, CaptureSignatureActivity.class);
		intent.putExtra("sketchPath", sketchUri.getPath());
		startActivityForResult(intent, REQUEST_CODE_TAKE_SKETCH); 
	}
	
	private void scanCard(){
		if (Utils.checkCameraAccess(this, REQUEST_CODE_TAKE_PHOTO_FOR_BUSINESSCARD)){

			if (this.businessCardUri != null)
				new File(businessCardUri.getPath()).delete();
			this.businessCardUri = getContentUriForFile("Businesscard"+"-"+ Utils.getTimeStamp(), ".jpg");

			startActivityForResult(
					new Intent(this, CameraScanActivity.class)
							.putExtra(MediaStore.EXTRA_OUTPUT, businessCardUri),
					REQUEST_CODE_TAKE_PHOTO_FOR_BUSINESSCARD);
		}
	}
	
	/**
	 * Only starts the scanner. The code arrives in onActivityResult under SCAN_RESULT.
	 */
	private void scanBarcode(){
		if (Utils.checkCameraAccess(this, REQUEST_CODE_SCAN_BARCODE)){
            startActivityForResult(new Intent(this, ScanActivity.class),REQUEST_CODE_SCAN_BARCODE);
        }
	}
	
	/**
	 * The authority must match the FileProvider declared in the manifest, or getUriForFile throws.
	 */
	private Uri getContentProviderUri(Uri uri) {
		Uri contentUri = FileProvider.getUriForFile(this,"com.beltavel.addleads.provider",new File(uri.getPath()));
		Log.v("NewLeadActivity", "Created Uri: " + contentUri + " for File " + uri.getPath());
		return contentUri;
	}

	private Uri getContentUriForFile(String filename, String extension){
		File tempFile;
		try {
			tempFile = File.createTempFile(filename, extension, getCacheDir());
			Uri contentUri = Uri.fromFile(tempFile);
			Log.v("NewLeadActivity", "Created File: " + contentUri);
			return contentUri;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The picked key comes back with a serialised copy of the form element. The first glued
		// field with the same internal name takes the key and shows its label, and its error mark
		// is cleared.
		if (requestCode == DropdownChoiceActivity.REQUEST_CODE_OUTSIDE_ELEMENT && resultCode == RESULT_OK) {
			String chosenDropdownKey = data.getExtras().getString("chosenDropdownKey");
			Log.v("AddLeads", "DropdownChoiceActivity returned with value " + chosenDropdownKey);
			
			FormElements formElement = (FormElements) data.getExtras().getSerializable("formElement");
			
			for (Glue currentGlue : gluedValues) {
				if (currentGlue.element.fieldInternalName.equals(formElement.fieldInternalName)) {
					Log.v("AddLeads", "found element, setting text...");
					ReactiveTextView v = ((ReactiveTextView)currentGlue.v);
					v.chosenKey=chosenDropdownKey;
					v.setText(formElement.fieldValues.get(chosenDropdownKey));
					v.setError(null);
			    	break;
				}
			}
		}
		
		
		// A new scan clears the previous verdict. When online the ticket is checked on the server
		// and onTaskCompleted sets the verdict; when offline the code is kept unverified.
		if (requestCode == REQUEST_CODE_SCAN_BARCODE && resultCode == RESULT_OK) {
		    String scanContent = data.getStringExtra("SCAN_RESULT");
		    scannedBarcode = scanContent;
		    scanSuccess = false;
		    scanInvalidTicket = false;
		    if (session.isNetworkAvailable()){
		    	progress = Utils.showProgress(this, Utils.getLoadingDialog(this,R.string.recognized_code_contacting_server), true, SessionHandler.RequestType.getBarcodeData);
		    	session.retrieveTicketInfo(this, scanContent);
		    } else {
				new AlertDialog.Builder(this)
			   	.setIcon(android.R.drawable.ic_dialog_alert)
			   	.setTitle(getString(R.string.info))
			   	.setMessage(getResources().getString(R.string.device_offline_barcode_notice))
			   	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int whichButton) {
			   			// nothing
			   		}
			   	})
			   	.show();
		    }
		    toggleScannedBarcodeField();
		}

		if (requestCode == REQUEST_CODE_TAKE_PHOTO_FOR_BUSINESSCARD) {
			if (resultCode == RESULT_OK) {
					if(data!=null){
						Bundle extras = data.getExtras();
						if (extras!=null) {
							HashMap<String, String> resultMap = (HashMap<String, String>)data.getSerializableExtra("resultMap"); 
							Log.v("AddLeads", "NewLeadActivity::onActivityResult now merging result to leadForm. results is " + resultMap);
							for (String internalName : resultMap.keySet()) {
								setFieldToValue(internalName, resultMap.get(internalName),false);
							}
							
							String path = extras.getString("savePath");
							if (path!=null)
								businessCardUri=Uri.parse(path.startsWith("file://")?path:"file://"+path);
						}
					}
			} else {
				if (businessCardUri != null)
					new File(businessCardUri.getPath()).delete();
				this.businessCardUri = null;
			}
			invalidateOptionsMenu(); // forces recreating options menu
		} 
		
		// Portraits form a series: each successful shot is added to selectedImageUris, and the
		// user is asked whether to take another.
		if (requestCode == REQUEST_CODE_TAKE_PHOTO_FOR_PORTRAIT) {
			
			if (selectedImageUris==null)
				selectedImageUris = new ArrayList<Uri>(); 
			
			if (resultCode == RESULT_OK) {
				
				Utils.note(this, getResources().getString(R.string.portrait_success));
				
				selectedImageUris.add(fotoUri); 
				
				new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.portrait_add_photo_question)) 
					.setPositiveButton(R.string.portrait_add_photo_yes, new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nulling fotoUri first stops takeFoto from deleting the photo just
						// collected, because its file is still needed for the merge.
						fotoUri = null;
						takeFoto();	
					}
				})
				.setNegativeButton(R.string.portrait_add_photo_no, new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A single photo needs no merge. It stays as fotoUri, and only the list is
						// emptied.
						if (selectedImageUris.size()>1)
							saveCombinedImage();
						else
							selectedImageUris.clear(); // the series ends here as well
					}
				}).show();
			} else {
				// A cancelled capture deletes only the pending file. Photos already collected in
				// selectedImageUris are kept: merged, or a single one stays as fotoUri.
				if (fotoUri != null)
					new File(fotoUri.getPath()).delete();
				this.fotoUri = null;
				if (selectedImageUris.size()>1)
					saveCombinedImage();
				else if (selectedImageUris.size()==1)
					fotoUri = selectedImageUris.remove(0);
			}
			
			invalidateOptionsMenu();
		}
		
		// Audio, signature and sketch are written by their own activities to the paths given, so
		// success only needs a note. Any other result removes the file.
		if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
			if (resultCode == RESULT_OK) {
				Utils.note(this, getResources().getString(R.string.record_audio_success));
			} else {
				if (this.recordedAudioUri!=null)
					new File(recordedAudioUri.getPath()).delete();
				this.recordedAudioUri = null;
			}
			invalidateOptionsMenu();
		}
		
		if (requestCode == REQUEST_CODE_TAKE_SIGNATURE) {
			if (resultCode == RESULT_OK) {
				Utils.note(this, getResources().getString(R.string.take_signature_success));
			} else {
				if (signatureUri != null)
					new File(signatureUri.getPath()).delete();
				this.signatureUri = null;
			}
			invalidateOptionsMenu();
		}
		
		if (requestCode == REQUEST_CODE_TAKE_SKETCH) {
			if (resultCode == RESULT_OK) {
				Utils.note(this, getResources().getString(R.string.take_sketch_success));
			} else {
				if (sketchUri != null)
					new File(sketchUri.getPath()).delete();
				this.sketchUri = null;
			}
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Only non-empty values are put in the map, so an untouched field is absent rather than stored
	 * as "". The section filter works as in enforceRequiredFields.
	 */
	private HashMap<String, String> gatherValues(String section) {
		HashMap<String, String> result = new HashMap<String, String>();
		
		for (Glue currentGlue : gluedValues) {
			if (section.equals("contact") && !currentGlue.parent.equals(layout_contact)) continue; // does not belong to current view in terms of glued parent
			if (section.equals("custom") && !currentGlue.parent.equals(layout_custom)) continue; // does not belong to current view in terms of glued parent

			String capturedValue = getValue(currentGlue.element.fieldInternalName);
			
			if (!capturedValue.equals(""))
				result.put(currentGlue.element.fieldInternalName,capturedValue);
		}
		return result;
	}
	
	@SuppressWarnings({ "unchecked" })
	private String getValue(String desired){
		try {
			StringBuilder capturedValue = new StringBuilder();
		
			// read data of glued values; the last matching field wins
			for (Glue currentGlue : gluedValues) {
				View v = currentGlue.v; 
				if (!currentGlue.element.fieldInternalName.equals(desired)) continue; // no findings for this...
				
				if (v instanceof ReactiveTextView) {
					capturedValue=new StringBuilder(((ReactiveTextView)v).chosenKey);
				} else if (v instanceof EditText){
					capturedValue=new StringBuilder(((EditText)v).getText().toString());
				} else if (v instanceof TextInputLayout){
					capturedValue=new StringBuilder(((TextInputEditText) (v.findViewById(R.id.textinputedittext))).getText().toString());
				} else if (v instanceof Spinner){
					capturedValue=new StringBuilder(currentGlue.getInternalValueName( ((Spinner)v).getSelectedItem().toString()));
				} else if (v instanceof RadioGroup){
					int selectedId = ((RadioGroup)v).getCheckedRadioButtonId();
			        if (selectedId != -1){ // -1 means no radiobutton is checked
			        	capturedValue=new StringBuilder(currentGlue.getInternalValueName( ((RadioButton) v.findViewById(selectedId)).getText().toString()));
			        }
				} else if (v instanceof CheckBox){ 
					capturedValue=new StringBuilder(((CheckBox)v).isChecked()+"");
				} else if (v instanceof ContainerCheckboxList) {
					ContainerCheckboxList list = (ContainerCheckboxList)v;
					capturedValue=new StringBuilder("[");
					int counter = 0;
					// Box i is paired with the i-th key of fieldValues. With keys a, b and c, and
					// b and c checked, the result is ["b","c"]. With nothing checked the result is
					// "", so the field counts as empty.
					for(int i=0;i<list.boxes.size();i++)
						if (list.boxes.get(i).isChecked()){
							if (counter>0) capturedValue.append(",");
							capturedValue.append("\"");
							capturedValue.append(new ArrayList<String>(list.element.fieldValues.keySet()).get(i));
							capturedValue.append("\"");
							counter++;
						}
					capturedValue.append("]");
					if (capturedValue.toString().equals("[]")){
						capturedValue=new StringBuilder();
					}
				} else if (v instanceof MySeekBar){
					capturedValue=new StringBuilder(((MySeekBar)v).getSelectedText());
				} else if (v instanceof Utils.ContainerTextView) {
					capturedValue=new StringBuilder(((ContainerTextView) v).getText().toString());
				}
			}
			
			// strip control characters except tab, CR and LF
			return new StringBuilder(capturedValue.toString().replaceAll( "[^"+"\\" + "P{Cc}" + "\\" + "t\\r\\n" + "]", "" )).toString();
		} catch (Exception e)
		{
			Log.e("AddLeads", "Failed getting value for field " + desired);
			e.printStackTrace();
		}
		return null;
		
		}
	
	
	
	@Override
	public void onTaskCompleted(RequestType requestType, String message, Object passedJSON){
		progress = Utils.showProgress(this, null, progress,false, requestType);
		Log.v("AddLeads", "NewLeadActivity::onTaskCompleted with message "+ message);
		JSONObject jo = null;
		if (passedJSON instanceof JSONObject) {
			jo=(JSONObject)passedJSON;
		}
		if (message == null) return;
		
		// This return code closes the activity for every request type, before any type-specific
		// handling.
		if (message.startsWith("returnCode = 450")){
			finish();
			return;
		}
		
		// 200 marks the ticket valid and fills the form from scannedData. 517 keeps the code
		// unverified and shows the offline notice. Any other code starting with 5 marks the ticket
		// invalid. The 517 check is chained to the 5xx branch with else, so 517 is not also
		// counted as invalid.
		if (requestType==RequestType.scanTicket) {
			if (message.startsWith("returnCode = 200")){   // success 200
			    scanSuccess = true;
			    scanInvalidTicket = false;
			    Toast.makeText(this, getResources().getString(R.string.scan_ticket_found), Toast.LENGTH_SHORT).show();
		        JSONObject jsonScannedData = jo.getJSONObject("scannedData");
		        expandTicketScanningResult(jsonScannedData);
			}
			if (message.startsWith("returnCode = 517")){   // device not connected; 517
			    scanSuccess = false;
			    scanInvalidTicket = false;
				new AlertDialog.Builder(this)
			   	.setIcon(android.R.drawable.ic_dialog_alert)
			   	.setTitle(getString(R.string.info))
			   	.setMessage(getResources().getString(R.string.device_offline_barcode_notice))
			   	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int whichButton) {
			   			// nothing
			   		}
			   	})
			   	.show();				
			}
			else if (message.startsWith("returnCode = 5")){
			    scanSuccess = true;
			    scanInvalidTicket = true;
		        new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.scan_error)
				.setMessage(message.split(":")[1].trim())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// nothing
					}
				})
				.show();						
			}
			toggleScannedBarcodeField();
		}
		
		// Step 3 is shown on success and on failure alike. On failure the failure text is loaded
		// as the page, so the user can still save from the preview step. enableLayout(3, true)
		// runs no validation, because only steps 0 and 1 are checked.
		if (requestType == RequestType.getMailPreview){
			if (message.startsWith("returnCode = 200")){ // success 200
				String leadMailPreview = jo.getString("htmlText");

				mailTemplatePreview_webview.loadDataWithBaseURL(null, leadMailPreview, "text/html", "UTF-8",null);
				enableLayout(3,true);
			} else {
				Utils.note(this, getResources().getString(R.string.mail_preview_failed));
				mailTemplatePreview_webview.loadDataWithBaseURL(null, getResources().getString(R.string.mail_preview_failed), "text/html", "UTF-8",null);
				enableLayout(3,true);
			}
			
		}
	}
	
	/**
	 * Every key of scannedData is treated as an internal form field name and filled with exact
	 * matching. Keys that match no field are only logged by setFieldToValue.
	 */
	private void expandTicketScanningResult(JSONObject jsonScannedData) {
		
		Iterator keys = jsonScannedData.keySet().iterator();
		while (keys.hasNext()) {
			String field = keys.next().toString();
			String value = jsonScannedData.getString(field);
			// Salutations in either of the two listed spellings are turned into the keys "mr" and
			// "ms" before the lookup. Other values are passed through unchanged.
			if (field.equals("salutation"))
				if (value.equals("Herr") || value.equals("Mr"))
					value = "mr";
				else if (value.equals("Frau") || value.equals("Ms"))
					value = "ms";
			setFieldToValue(field, value, false);
		}
	}
	
	// Backbone function to expand a scanned or saved result into the matching form field
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setFieldToValue(String desiredInternalName, Object rawValue, boolean allowPartialMatch){
		
			if (rawValue == null)
				return;
			
			if (rawValue.equals("")) // do not fill field with no information
				return;

			boolean isArrayList = false; 
			String value = "";
			// A list of spans is joined into one string for lookups, while text fields append the
			// spans themselves so their styling is kept.
			if (rawValue instanceof ArrayList){// transforms Arraylist to single string 
				isArrayList = true; 
				for (SpannableString sub : ((ArrayList<SpannableString>) rawValue)) {
					value += sub.toString();
				}
			} else {
				value = rawValue.toString();
			}
		
			
			// set data to leadForm to restore
			try {
				for (Glue currentGlue : gluedValues) {
				

					View v = currentGlue.v;
					if (!currentGlue.element.fieldInternalName.equals(desiredInternalName)) continue;
					
					if (v instanceof EditText){
						EditText editText = (EditText)v;
						if (isArrayList) {
							editText.setText("");
							for (SpannableString sub : ((ArrayList<SpannableString>) rawValue)) {
								editText.append(sub);
							}
						} else
							editText.setText(value);
					} else if (v instanceof TextInputLayout){
						TextInputEditText editText = v.findViewById(R.id.textinputedittext);
						if (isArrayList) {
							editText.setText("");
							for (SpannableString sub : ((ArrayList<SpannableString>) rawValue)) {
								editText.append(sub);
							}
						} else
							editText.setText(value);
					} else if (v instanceof ReactiveTextView){
						ReactiveTextView reactiveTextView = (ReactiveTextView)v;
						
						// value is tried first as an option key, then as a shown label turned back
						// into its key. chosenKey always ends up holding the key, since getValue
						// reads it.
						String newValueToSet=reactiveTextView.formElement.fieldValues.get(value);
						
						if (newValueToSet==null){
							// try to get internal name
							String internalValue = currentGlue.getInternalValueName(value);
							newValueToSet=reactiveTextView.formElement.fieldValues.get(internalValue);
							if (newValueToSet==null){
								Log.e("NLA:setFieldToValue","WARNING: Failed to assign internalName: "+ desiredInternalName +" to value: \"" + value+"\". Reason: ReactiveTextView does not have this option.");
								return;
							} else {
								reactiveTextView.chosenKey=internalValue;
							}
						} else{
							reactiveTextView.chosenKey=value;
						}
						
						
						
						reactiveTextView.setText(newValueToSet);
						
					} else if (v instanceof ContainerSpinner){
						
						ContainerSpinner spinner = (ContainerSpinner)v;
						String nameWeLookFor = "";
						// nameWeLookFor is the label when value is a key. setIfLocated is the
						// label when value is itself a label. Either one selects the spinner item
						// with that text.
						String setIfImported = spinner.element.fieldValues.get(value);
						if (!value.equals("")) nameWeLookFor = setIfImported;
				    	String setIfLocated = spinner.element.fieldValues.get(Utils.reverse(spinner.element.fieldValues).get(value));
						
						// Partial matching picks an option whose label contains value, and the
						// last such option wins. Every caller in this file passes false.
						if (allowPartialMatch && setIfLocated==null){
							// if there is no value, use the substring that matches (used for partial address results)
						    for (String s : spinner.element.fieldValues.values()){
						    	if (s.contains(value))
						    		setIfLocated = Utils.reverse(spinner.element.fieldValues).get(s);
						    }
						}
						
						if (nameWeLookFor == null && setIfLocated == null) {
							Log.e("NLA:setFieldToValue","WARNING: Failed to assign internalName: "+ desiredInternalName +" to value: \"" + value+"\". Reason: Spinner does not have that value as internalValue");
							return;
						}
							
						
						// The key match is preferred. The loop keeps going after a hit, so with
						// repeated item texts the last one stays selected.
						for(int i = 0; i < spinner.getCount(); i++){
							if (nameWeLookFor != null) {
								Object str = spinner.getItemAtPosition(i);
								if (nameWeLookFor.equals(str)) 
									spinner.setSelection(i);
							} else {
								Object str = spinner.getItemAtPosition(i);
								if (setIfLocated.equals(str)) 
									spinner.setSelection(i);
							}
						}
					} else if (v instanceof ContainerRadioGroup){
						ContainerRadioGroup radioGroup = ((ContainerRadioGroup)v);
						// value must be an option key. If it is not, the lookup gives null, no
						// button text equals it, and nothing is checked.
						String nameWeLookFor = radioGroup.element.fieldValues.get(value);
						for (int i = 0; i < radioGroup.getChildCount(); i++) {
							CharSequence str = ((RadioButton)radioGroup.getChildAt(i)).getText();
							if (str.equals(nameWeLookFor)){ 
								radioGroup.check(radioGroup.getChildAt(i).getId());
								((RadioButton)radioGroup.getChildAt(i)).setChecked(true);
							}
						}
					} else if (v instanceof CheckBox){ 
						((CheckBox)v).setChecked(Boolean.parseBoolean(value));
					} else if (v instanceof ContainerCheckboxList) {
						ContainerCheckboxList list = (ContainerCheckboxList)v;
						// value must be a JSON array of keys, as getValue writes it, and only
						// boxes whose key is listed are checked. Boxes already checked stay
						// checked.
						JSONArray json = (JSONArray)JSONValue.parse(value);
						
						for(int i=0;i<list.keys.size();i++){
							if(json.contains(list.keys.get(i))) {
								list.boxes.get(i).setChecked(true);
							}
						}
						
					} else if (v instanceof MySeekBar){
						((MySeekBar)v).setSelectedText(value); 
					} else if (v instanceof ContainerTextView) {
						// The value was already checked for empty at the top, so this always shows
						// the delete button and hides the choose button.
						final ContainerTextView dateTimeView = (ContainerTextView) v;
						
						if (!value.equals("")) {
							dateTimeView.addButton.setVisibility(View.GONE);
							dateTimeView.removeButton.setVisibility(View.VISIBLE);
						}
						
						

			    	    dateTimeView.setText(value);
			    	    
					} else {
						Log.e("NLA:setFieldToValue","WARNING: Failed to assign internalName: "+ desiredInternalName +" to value: \"" + value+"\". Reason: Unknown field type");
					}

					
					return;
			    }
				// Reached only when no glued field has this internal name.
				Log.e("NLA:setFieldToValue","WARNING: Failed to assign internalName: "+ desiredInternalName +" to value: \"" + value+"\". Reason: internalName not found!");
			} catch (Exception e)
			{
				Log.e("NLA:setFieldToValue","WARNING: Failed to assign internalName: "+ desiredInternalName +" to value: \"" + value+"\". Reason: Program error occured!");
				e.printStackTrace();
			}
			
	}
	
	@SuppressLint({ "NewApi", "ValidFragment" })
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		// The views to update, given by the activity. They are null when the system recreated the
		// fragment.
		TextView textView;
		ImageButton removeButton;
		TextView addButton;
		
		// The system needs a public no-argument constructor to recreate a fragment.
		public TimePickerFragment() {
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment that the system recreated has no views to fill, so it shows no dialog.
			setShowsDialog(textView != null);
		}
		
		// Holds direct references to the field's views, which the callbacks below write to.
		public TimePickerFragment(TextView datetime,TextView addButton,ImageButton removeButton) {
			this.textView = datetime;
			this.removeButton=removeButton;
			this.addButton=addButton;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // use current time as default values for the picker
	        final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);

	        // create a new TimePickerDialog with values you want to show
	        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// appends the time to the already chosen date
        	textView.setText(textView.getText().toString() + " " + (hourOfDay<10?"0"+hourOfDay:hourOfDay) + ":" + (minute<10?"0"+minute:minute));
        	removeButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
	    }
		
		@Override
		public void onCancel(DialogInterface dialog){
		    textView.setText("");
		    removeButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			super.onCancel(dialog);
		}
	}
	
	/**
	 * Turns horizontal flings into step changes: a swipe to the right acts as back, a swipe to the
	 * left as continue. The distance must be larger than the width Utils.getPixelCountWidth gives
	 * for 20.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Created on the main thread with the activity, so posted step changes run on the UI
		 * thread.
		 */
		private Handler handler=new Handler();
		
        @Override 
        public boolean onDown(MotionEvent event) { 
            Log.d("AddLeads","onDown: " + event.toString()); 
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
        	double distance = e1.getX() - e2.getX(); 
            Log.d("AddLeads", "onFling velocityX " + velocityX + ", distance " + distance);
            
            // The time is recorded at once, so the dropdown guard sees the fling, and the step
            // change runs 10 ms later from the handler rather than inside touch dispatch.
            if (distance<-Utils.getPixelCountWidth(thisActivity,20)){
        		lastGestureTriggeredTime=System.currentTimeMillis();
            	handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						onBackPressed();
					}
            	}, 10);
            } else if (distance>Utils.getPixelCountWidth(thisActivity,20)){
        		lastGestureTriggeredTime=System.currentTimeMillis();
            	handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						onContinuePressed();
					}
            	}, 10);
            }
            
            return true;
        }
    }
	
	@SuppressLint("NewApi")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		TextView textView;
		ImageButton removeButton;
		TextView addButton;
				
		/**
		 * Holds direct references to the field's views, which the callbacks below write to.
		 */
		public DatePickerFragment(TextView datetime,TextView addButton,ImageButton removeButton) {
			this.textView = datetime;
			this.removeButton=removeButton;
			this.addButton=addButton;
		}
		
		/**
		 * The system needs a public no-argument constructor to recreate a fragment.
		 */
		public DatePickerFragment() {
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment that the system recreated has no views to fill, so it shows no dialog.
			setShowsDialog(textView != null);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // use current date as default values for the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		
		@Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	month++;
	    	// format dd.MM.yyyy with leading zeros
        	textView.setText((day<10?"0"+day:day)+"."+(month<10?"0"+month:month)+"."+year);
        	textView.setError(null);
        	removeButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
	    }


		@Override
		public void onCancel(DialogInterface dialog){
		    textView.setText("");
		    removeButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			super.onCancel(dialog);
		}
	}

}
