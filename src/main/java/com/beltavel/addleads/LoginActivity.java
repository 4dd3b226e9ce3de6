/*
 * Runs the login screen: it checks the typed email and password, can restore or save a remembered
 * password through the shared SessionHandler, and sends the login request, whose answer comes back
 * in onTaskCompleted. A privacy policy dialog can stand in front of the request, and after a
 * successful login a terms dialog can follow. The user then picks an instance and an event, either
 * automatically when there is only one or through PickFromListActivity and onActivityResult,
 * before the main menu opens and this screen finishes. mEmail and mPassword hold the values of the
 * latest attempt and are read again when the answer arrives. A long horizontal swipe turns staging
 * access off, or asks for a PIN to turn it on.
 */
package com.beltavel.addleads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltavel.addleads.api_data.EventSimple;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;
import com.beltavel.addleads.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.pvryan.easycrypt.ECResultListener;

import java.util.ArrayList;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity implements OnTaskCompleted {
    // UI references.
    private TextView login_textview_miostage;
    /**
     * The email field; its text is copied into mEmail on each attempt and is the default text of
     * the forgot-password dialog.
     */
    private EditText mEmailView;
    private TextInputEditText mPasswordView;
    
    /**
     * The form and the status view take turns on screen through the cross-fade in showProgress.
     */
    private View mLoginFormView;
    private View mLoginStatusView;
    
    private TextView mLoginStatusMessageView;
    /**
     * Request codes given to startActivityForResult; onActivityResult compares them to tell the
     * instance picker's answer from the event picker's, so the two must differ.
     */
    public static int REQUEST_CODE_CHOOSE_INSTANCE = 166;
    public static int REQUEST_CODE_CHOOSE_EVENT = 167;
    
    private SessionHandler session;
    /**
     * Filled by attemptLogin and read later in onTaskCompleted to save the remembered password;
     * fotgotPasswordClicked also overwrites mEmail so the reset message can name the address.
     */
    private String mEmail;
    private String mPassword;
    
    /**
     * Kept so that anonymous listeners and dialog callbacks, where this means the listener, can
     * still pass the activity.
     */
    private LoginActivity thisActivity;
    private CheckBox mCheckboxRememberPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((AddLeadsApplication) this.getApplication()).applyTheme(this);
        
        // applyTheme runs before super.onCreate and setContentView because a theme has to be in
        // place before the layout is inflated.
        super.onCreate(savedInstanceState);
        // The session must exist before showStagingHintIfNescessary and the prefill code below
        // read from it.
        this.session = SessionHandler.getInstance( this );
        
        thisActivity = this;
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
        // If the package info lookup fails, the stack trace is printed and the label keeps the
        // text from the layout, so the screen still opens.
        try {
            TextView versionLabel = findViewById(R.id.login_version_label);
            if (versionLabel != null)
                versionLabel.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (Exception e) { e.printStackTrace(); }
        
        login_textview_miostage = findViewById(R.id.login_textview_miostage);
        // Called only after login_textview_miostage is looked up, because it changes that view's
        // visibility.
        showStagingHintIfNescessary();
        
        // Set up the login form.
        mCheckboxRememberPassword = findViewById(R.id.remember_password);
        mCheckboxRememberPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the box deletes the stored password and its owner at once instead of
                // waiting for the next login.
                if (!mCheckboxRememberPassword.isChecked()) {
                    session.setSavedPassword("", "");
                    session.setSavedPasswordForUsername("");
                    Log.v("AddLeads", "deleted saved password.");
                }
            }
        });
        
        mEmailView = findViewById(R.id.email);
        
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login, the Next action and IME_NULL, which a hardware Enter key sends, all
                // start a login; other actions go on to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);
        
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    
        // prepare for pre-filled values
        String lastUsername = session.getLastUsername();
        // With a known last user, the email is filled in; if the saved password belongs to that
        // same user, the box is checked and the password is decrypted, otherwise the focus moves
        // to the password field. With no last user, the email field gets the focus.
        if (lastUsername != null && ! lastUsername.equals("")) {
            mEmailView.setText(lastUsername);
    
            // does the last user match the saved password user?
            if (session.getSavedPasswordForUsername().equals( lastUsername )) {
                Utils.clearFocusAndHideSoftKeyboard( thisActivity );
            
                mCheckboxRememberPassword.setChecked(true);
                // The decrypted value is set through runOnUiThread because the callback is not
                // assumed to arrive on the UI thread; a failure is ignored and the password field
                // stays empty.
                session.getSavedPassword(new ECResultListener() {
                    @Override
                    public <T> void onSuccess(T decoded) {
                        final String password = decoded.toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() { mPasswordView.setText(password); }
                        });
                    }
                    public void onProgress(int percent, long bytesProcessed) {}
                    public void onFailure(String collection, Exception e) {}
                }, lastUsername);
            }
            else
                mPasswordView.requestFocus();
        }
        else
            mEmailView.requestFocus();
    }

    private void showStagingHintIfNescessary() {
        if ( session.getStagingAccess() ) {
            login_textview_miostage.setVisibility(View.VISIBLE);
        } else {
            login_textview_miostage.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings an existing MainmenuActivity forward and removes the activities above
        // it; the EXIT extra is passed for that screen to read.
        Intent i = new Intent(getApplicationContext(), MainmenuActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
    
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        
        // An unchecked box wipes any stored password before validation, so even an attempt that
        // fails validation clears it.
        if (!mCheckboxRememberPassword.isChecked()) {
            session.setSavedPassword("", "");
            session.setSavedPasswordForUsername("");
        }
        
        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        
        boolean cancel = false;
        View focusView = null;
        // The password is checked first and the email second, so the email field wins the focus
        // when both fail; with both empty, both errors show and the cursor lands in the email
        // field.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (! mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        
        if (cancel) {
            focusView.requestFocus();
        } else if (session.getNeedsToAcknowledgePrivacyPolicy( mEmail ) ) {
            WebView wv = new WebView(this);
            final String ppLink = getString(R.string.privacy_policy_link);
            // Returning true for every URL keeps navigation inside this WebView, and only the
            // policy link itself is loaded; tapping any other link does nothing.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.equals(ppLink))
                        view.loadUrl(url);
                
                    return true;
                }
            });
            
            wv.setPadding(0, 10, 0, 0);
            wv.loadUrl(ppLink);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pp);
            builder.setView(wv);
            builder.setPositiveButton(R.string.button_pp_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SessionHandler.getInstance(thisActivity).acceptPP( mEmail );
                    attemptLogin();
                }
            });
            builder.setNegativeButton(R.string.button_pp_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(thisActivity, getResources().getString(R.string.pp_accept_failed), Toast.LENGTH_LONG).show();
                }
            });
            // The dialog cannot be cancelled, so the user must press a button; declining shows a
            // toast and leaves the form as it was.
            builder.setCancelable(false);
            
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The progress view replaces the form while the request runs; the answer arrives in
            // onTaskCompleted with RequestType.login, which hides the progress again.
            this.mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            this.showProgress(true);
            this.session.loginAttempt(this, mEmail, mPassword);
        }
    }
    
    @Override protected void onPause() {
        // Hiding the progress here means the form is visible again when the user comes back to
        // this screen.
        showProgress(false);
        super.onPause();
    }
    
    /**
     * Shows or hides the progress UI and the login form.
     */
    private void showProgress(final boolean show) {
        // Both views are made visible first so the fade can be seen; each listener sets GONE on
        // the view that faded out once its animation ends, so hidden views take no space.
        int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
    
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
            show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        
        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
            show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }
    
    // swipe event
    private static final int SWIPE_MIN_DISTANCE = 200;
    /**
     * Set on ACTION_DOWN and compared on ACTION_UP. Only touches that no child view consumes reach
     * onTouchEvent, so swipes over the input fields do not count.
     */
    private float x1;
    
    @Override public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            // when user first touches the screen we get the x coordinate
            case MotionEvent.ACTION_DOWN: {
                x1 = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float x2 = touchevent.getX();
                // The direction is ignored: down at x 50 and up at x 300 gives 250, which is more
                // than 200 and toggles access, and a swipe from 300 to 50 does the same.
                float deltaX = Math.abs(x2 - x1);
                
                // a long enough horizontal swipe toggles staging access
                if (deltaX > SWIPE_MIN_DISTANCE) {
                    toggleStagingAccess();
                }
                break;
            }
        }
        return super.onTouchEvent(touchevent);
    }
    
    /**
     * Turning access off takes effect at once; turning it on only opens the PIN dialog, so the
     * hint refresh below can still show the old state, and the dialog's Ok handler refreshes the
     * hint again.
     */
    private void toggleStagingAccess() {
        if ( session.getStagingAccess() ) {
            session.setStagingAccess(false);
            Toast.makeText(this.getActivity(), "Staging access disabled.", Toast.LENGTH_SHORT).show();
        } else {
            showPinCodeView();
        }
        
        showStagingHintIfNescessary();
    }
    
    /**
     * Asks for the staging PIN in a plain text field; the only button is Ok, so dismissing the
     * dialog another way leaves access unchanged.
     */
    public void showPinCodeView() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
        alertDialogBuilder.setMessage( "Enter password for preview.example access." );
        
        alertDialogBuilder.setCancelable(false);
        final EditText input = new EditText( this );
        alertDialogBuilder.setView( input );
        
        // POSITIVE BUTTON
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Only an exact match of the typed text turns staging access on; any other input
                // shows a toast and leaves access off.
                if (input.getText().toString().equals( "YOUR_STAGING_PASSWORD" )) {
                    session.setStagingAccess(true);
                    showStagingHintIfNescessary();
                } else {
                    Toast.makeText(getActivity(), "Password incorrect.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside( true );
        alertDialog.show();
    }
    
    /**
     * Gives anonymous listeners a way to get this activity, for example for the Toasts in the
     * staging code.
     */
    public Activity getActivity() {
        return this;
    }
    
    /**
     * Answers are plain strings with a "returnCode = NNN" prefix; a null answer is ignored. The
     * 450 check runs before the type branches for every request type and starts a new login with
     * the current form values.
     */
    @Override public void onTaskCompleted(RequestType type, String result, Object object) {
        if (result == null)
            return;
        
        if (result.startsWith( "returnCode = 450" )) {
            Toast.makeText(this, getResources().getString(R.string.session_invalid), Toast.LENGTH_SHORT).show();
            attemptLogin();
        }
    
        // Answer to the terms acceptance sent from the dialog below; only on success does the flow
        // go on to choosing an instance.
        if (type == RequestType.acceptAGB) {
            if (result.startsWith( "returnCode = 200" )) {
                Toast.makeText(this, getResources().getString(R.string.agb_accept_success), Toast.LENGTH_LONG).show();
                chooseInstance();
            } else
                Toast.makeText(this, getResources().getString(R.string.agb_accept_failed), Toast.LENGTH_LONG).show();
        }
        // On a login answer the progress view is hidden first, whatever the outcome, so the form
        // is usable again.
        if (type == RequestType.login) {
            this.showProgress(false);
            if (result.startsWith( "returnCode = 200" )) {
                
                // The password is stored only after the server accepted it, and it is tied to the
                // email that was used, which is what the prefill in onCreate compares with.
                if (mCheckboxRememberPassword.isChecked()) {
                    session.setSavedPassword(mPassword, mEmail);
                    session.setSavedPasswordForUsername( mEmail );
                    session.setSavedPasswordForUsername( mEmail );
                }
                
                session.setLastManualLoginTimestamp(Utils.getTimeStamp());
                
                // If the terms still need to be accepted, the dialog's positive button sends
                // acceptAGB and the flow goes on in the acceptAGB branch above; declining only
                // shows a toast.
                if (session.getNeedsToAcceptAGB()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.agb);
                    builder.setMessage(R.string.agb_description);
                    builder.setPositiveButton(R.string.button_agb_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SessionHandler.getInstance(thisActivity).acceptAGB(thisActivity);
                        }
                    });
                    builder.setNegativeButton(R.string.button_agb_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(thisActivity, getResources().getString(R.string.agb_accept_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setCancelable(false);
                    
                    AlertDialog dialog = builder.create();
                    // The message view exists only once the dialog is shown, so the link handling
                    // is set after show() to make links in the terms text clickable.
                    dialog.show();
                    
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                } else
                    chooseInstance();
            } else if (result.startsWith( "returnCode = 402" )) {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            } else
                Toast.makeText(this, getResources().getString(R.string.error) + ": " + result.split(":")[1], Toast.LENGTH_LONG).show();
        }
        
        // The answer to the request sent from the forgot-password dialog; on success the message
        // names mEmail, which that dialog set to the address it sent.
        if (type == RequestType.resetPassword) {
            this.showProgress(false);
            if (result.startsWith( "returnCode = 200" )) {
                String msg = getString(R.string.password_recovery_success, mEmail);
                Snackbar.make(mPasswordView, msg, Snackbar.LENGTH_LONG).setAction("No action", null).show();
            }
            else
                Snackbar.make(mPasswordView, getResources().getString(R.string.error) + ": " + result.split(":")[1], Snackbar.LENGTH_LONG).setAction("No action", null).show();
        }
    
    }
    
    @Override protected void onResume() {
        Log.v("AddLeads", "LoginActivity::onResume()");
        super.onResume();
    }
    
    /**
     * Receive the result from a previous call to
     * {@link #startActivityForResult(Intent, int)}.  This follows the
     * related Activity API as described there in
     * {@link Activity#onActivityResult(int, int, Intent)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An instance picked in the picker leads to the event choice, and a picked event leads to
        // the main menu, which closes this screen; a cancelled picker or any other request code
        // keeps the login screen open.
        if (requestCode == REQUEST_CODE_CHOOSE_INSTANCE && resultCode == RESULT_OK)
            chooseEvent();
        else if (requestCode == REQUEST_CODE_CHOOSE_EVENT && resultCode == RESULT_OK) {
            // Shows the chosen instance and event names, then goes on to the main menu.
            Log.v("AddLeads", "Picked instance: " + session.getCurrentInstance().name + " and event: " + session.getCurrentEvent().name);
            Utils.note(this, getResources().getString(R.string.instance) + ": " + session.getCurrentInstance().name + "\n" +
                             getResources().getString(R.string.event) + ": " + session.getCurrentEvent().name);
            startActivity(new Intent(this, MainmenuActivity.class));
            finish();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Several instances open the picker and the flow goes on in onActivityResult; exactly one is
     * selected right away; none shows a note and keeps this screen open.
     */
    private void chooseInstance() {
        if (session.instances.size() > 1) {
            Intent in = new Intent( this, PickFromListActivity.class );
            in.putExtra( "title", getResources().getString( R.string.pick_instance_list_title) );
            in.putExtra( "desc", getResources().getString( R.string.pick_instance_list_desc) );
            in.putExtra( "mode", "instances" );
            
            startActivityForResult(in, REQUEST_CODE_CHOOSE_INSTANCE);
        }
        else if (session.instances.size() == 1) {
            session.setInstanceId(session.instances.get(0).instanceId);
            chooseEvent();
        }
        else
            Utils.note(this, getResources().getString(R.string.server_returned_no_instances));
    }
    
    /**
     * More than one event opens the picker and returns; its answer goes on in onActivityResult.
     * Zero events return early, so this screen stays open. Otherwise the single-event path
     * continues to the main menu and finishes this activity, so back does not return to login.
     */
    private void chooseEvent() {
        ArrayList<EventSimple> events = session.getEvents();
        if (events.size() > 1) {
            Intent in = new Intent( this, PickFromListActivity.class );
            in.putExtra( "title", getResources().getString( R.string.pick_event_list_title) );
            in.putExtra( "desc", getResources().getString( R.string.pick_event_list_desc) );
            in.putExtra( "mode", "events" );
            
            startActivityForResult(in, REQUEST_CODE_CHOOSE_EVENT);
            return;
        }
        else if (events.size() == 1) {
            // The event id is set before the log and the note so that getCurrentEvent reports the
            // event just chosen.
            session.setEventId(events.get(0).eventId);
            Log.v("AddLeads", "Picked instance: " + session.getCurrentInstance().name + " and event: " + session.getCurrentEvent().name);
            Utils.note(this, getResources().getString(R.string.instance) + ": " + session.getCurrentInstance().name + "\n" +
                    getResources().getString(R.string.event) + ": " + session.getCurrentEvent().name);
        }
        else {
            Utils.note(this, getResources().getString(R.string.server_returned_no_events));
            return;
        }
        
        Intent mainIntent = new Intent(LoginActivity.this, MainmenuActivity.class);
        LoginActivity.this.startActivity(mainIntent);
        LoginActivity.this.finish();
    }
    
    /**
     * Opens a dialog, prefilled with the login email, that asks for the address to send a password
     * reset to.
     */
    public void fotgotPasswordClicked(View view) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        
        final EditText edittext = new EditText(this);
        edittext.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        edittext.setGravity( Gravity.CENTER );
        edittext.setText( mEmailView.getText() );
        
        builder.setTitle( R.string.action_forgot_password );
        builder.setMessage(R.string.forgot_password_description);
        builder.setView( edittext );
        
        // The positive button gets no listener here because its click handler is replaced after
        // show(); this way invalid input does not close the dialog as a default button would.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Buttons exist only after show(), which is why this listener is attached after
        // dialog.show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String email = edittext.getText().toString();
                mEmail = email;
                
                boolean valid = true;
                // Check for a valid email address.
                if (email.equals("") || !Utils.EMAIL_PATTERN.matcher(email).matches()) {
                    valid = false;
                }
                
                if (valid) {
                    dialog.dismiss();
                    // The answer arrives in onTaskCompleted as RequestType.resetPassword and is
                    // shown as a Snackbar.
                    session.apiResetPassword(thisActivity, email);
                }
                else
                    Utils.note(thisActivity, "E-Mail \"" + email + "\" " + getString(R.string.not_wellformed));
            }
        });
    }
}
