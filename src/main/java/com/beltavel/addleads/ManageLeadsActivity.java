/*
 * Shows two lead lists, one for leads the session returns as unsaved and one for saved leads, and
 * lets the user edit, forward, sort and date-filter them. Each resume, unless it follows an
 * accepted filter result, first runs sync when the session was logged in and the network is up,
 * then asks the session for both lists. Every answer comes back through onTaskCompleted, which
 * stores each list, raises its flag and builds the adapters on the UI thread only after both have
 * arrived. selectedLead is written by list taps and edit buttons and read by the popup menu
 * callback, so edit and forward act on the lead last tapped.
 */
package com.beltavel.addleads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.Utils;
import com.beltavel.addleads.views.ManageLeadsListAdapter;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Acts as click listener for the four buttons and the per-lead edit buttons, as callback for the
 * session requests it starts, and as listener for both popup menus.
 */
public class ManageLeadsActivity extends Activity implements View.OnClickListener, OnTaskCompleted, PopupMenu.OnMenuItemClickListener {

    private FloatingActionButton fab_newlead;
    private FloatingActionButton fab_speedlead;
    private FloatingActionButton fab_home;
    private FloatingActionButton fab_statistics;

    SessionHandler session;
    private ManageLeadsListAdapter offline_adapter;
    private ManageLeadsListAdapter online_adapter;
    private ArrayList<LeadData> unsavedLeads;
    private ArrayList<LeadData> onlineLeads;
    /**
     * Cleared together in populateLayouts and set when the matching list arrives; the layout is
     * built only once both are true.
     */
    private boolean unsavedLeadsAvailable = false;
    private boolean savedLeadsAvailable = false;
    /**
     * Set by a list tap or an edit button just before the popup opens; read by the edit and
     * forward menu actions.
     */
    private LeadData selectedLead = null;
    ListView leads_offline_listview;
    ListView leads_online_listview;
    TextView textview_manageleads_no_offline_leads;
    TextView textview_manageleads_no_online_leads;
    private ProgressDialog progress;
    /**
     * Kept so anonymous listeners and runnables can pass the activity, where this would mean the
     * inner object.
     */
    private ManageLeadsActivity thisActivity;
    /**
     * Applied on top of either sort order; flips when the same sort option is chosen twice in a
     * row.
     */
    boolean reverseSort = false;
    private boolean sortingByAlphabet = false;
    /**
     * Set in onActivityResult, which Android runs before onResume, so that resume skips the sync
     * and reload that would replace the filtered list; onResume clears it again.
     */
    private boolean returnedFromFilterNoSyncing = false;

    /**
     * -1 until a filter has been picked; handed to the filter picker as the current range, then
     * holds the picked millisecond bounds.
     */
    long startDate = -1;
    long endDate = -1;

    /**
     * Request code matched in onActivityResult to recognise the filter picker's answer.
     */
    private static final int REQUEST_FILTER_PARAMETERS = 523;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((AddLeadsApplication)getApplication()).applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_leads);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        session = SessionHandler.getInstance(this);

        thisActivity = this;

        fab_newlead = findViewById(R.id.fab_newlead);
        // All four buttons share this activity as listener; onClick tells them apart by comparing
        // view identity.
        fab_newlead.setOnClickListener(this);
        fab_speedlead = findViewById(R.id.fab_speedlead);
        fab_speedlead.setOnClickListener(this);
        fab_home = findViewById(R.id.fab_home);
        fab_home.setOnClickListener(this);
        fab_statistics = findViewById(R.id.fab_statistics);
        fab_statistics.setOnClickListener(this);

        // Offline leads
        leads_offline_listview = findViewById(R.id.leads_offline_listview);

        // Online leads
        leads_online_listview = findViewById(R.id.leads_online_listview);

        // Overviews
        textview_manageleads_no_offline_leads = findViewById(R.id.textview_manageleads_no_offline_leads);
        // These labels stand in for a list when it is empty and are toggled in
        // populateLayoutsInternal, which is also the only place the lists get adapters, after both
        // loads finish.
        textview_manageleads_no_online_leads = findViewById(R.id.textview_manageleads_no_online_leads);
    }

    /**
     * Resets both flags before issuing the two requests, so a rebuild waits for fresh copies of
     * both lists; the code does not depend on which answer arrives first.
     */
    private void populateLayouts() {
        unsavedLeadsAvailable = false;
        savedLeadsAvailable = false;
        session.getUnsavedLeads(this);
        session.getSavedLeads(this);
    }
    /**
     * Runs on the UI thread once both lists are stored. Only the saved list is sorted, with the
     * current sort settings; unsaved leads keep the order the session returned. New adapters are
     * created on each call, and the item listeners look up the tapped position directly in
     * unsavedLeads or onlineLeads, so those lists must stay in the order the adapters show.
     */
    private void populateLayoutsInternal() {

        // sort leads
        sortLeads(onlineLeads);

        // Toggle empty messages
        if (unsavedLeads.isEmpty()) {
            textview_manageleads_no_offline_leads.setVisibility(View.VISIBLE);
        } else {
            textview_manageleads_no_offline_leads.setVisibility(View.GONE);
        }
        if (onlineLeads.isEmpty()) {
            textview_manageleads_no_online_leads.setVisibility(View.VISIBLE);
        } else {
            textview_manageleads_no_online_leads.setVisibility(View.GONE);
        }

        // Offline adapter
        offline_adapter = new ManageLeadsListAdapter(unsavedLeads, getApplicationContext());
        leads_offline_listview.setAdapter(offline_adapter);
        leads_offline_listview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        selectedLead = unsavedLeads.get(position);
                        showPopupMenu(view, R.menu.manage_lead);
                    }
                });
        // Online adapter
        online_adapter = new ManageLeadsListAdapter(onlineLeads, getApplicationContext());
        leads_online_listview.setAdapter(online_adapter);
        leads_online_listview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        selectedLead = onlineLeads.get(position);
                        showPopupMenu(view, R.menu.manage_lead);
                    }
                });
    }

    /**
     * The else branch covers a denial, an empty result array and any other request code alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
        // If we requested the CAMERA access and got it
        if (requestCode == Utils.CHECK_CAMERA_ACCESS_FOR_SPEEDLEAD
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Goes back through startSpeedLead, which checks access again before opening the
            // template chooser.
            startSpeedLead();
        } else {
            Utils.note(this, getString(R.string.cannot_use_speedleads_camera));
        }
    }

    /**
     * Opens the template chooser in speedlead mode only when Utils.checkCameraAccess returns true;
     * otherwise nothing happens here, and a later grant arrives in onRequestPermissionsResult,
     * which calls this again.
     */
    private void startSpeedLead() {
        // Choose a template for the speedlead once camera access is granted
        if (Utils.checkCameraAccess(this, Utils.CHECK_CAMERA_ACCESS_FOR_SPEEDLEAD)) {
            Intent intent = new Intent(this, ChooseLeadTemplateActivity.class);
            // Flag for watching from the next activity if this scan came from speedlead or not
            intent.putExtra("isSpeedlead", true);
            startActivity(intent);
        }
    }

    /**
     * The first three checks are separate ifs, while the last is paired with the else below.
     */
    @Override
    public void onClick(View v) {
        // New lead
        if (v == fab_newlead) {
            Intent intent = new Intent(this, ChooseLeadTemplateActivity.class);
            // Flag for watching from the next activity if this scan came from speedlead or not
            intent.putExtra("isSpeedlead", false);
            startActivity(intent);
        }

        // Start speedlead
        if (v == fab_speedlead) {
            // Request permission
            startSpeedLead();
        }

        // Go home
        if (v == fab_home) {
            // Just call the finish() method
            finish();
        }

        // Statistics
        if (v == fab_statistics) {
            // Go to statistics activity
            startActivity(new Intent(this, StatisticActivity.class));

        }

        // Edit button has been pressed
        else {
            // That else runs for every view other than fab_statistics, including the other three
            // buttons. The parent is expected to be a ContainerLinearLayout whose savedObject is a
            // LeadData; any other parent or object type throws ClassCastException, which is
            // ignored, leaving edited_lead null so nothing happens.
            LeadData edited_lead = null;
            try {
                edited_lead = (LeadData) ((Utils.ContainerLinearLayout) v.getParent()).savedObject;
            } catch (ClassCastException e) {
                //ignore
            }
            if (edited_lead != null) {
                selectedLead = edited_lead;
                showPopupMenu(v, R.menu.manage_lead);
            }
        }
    }

    /**
     * A null form for the lead's form id and language means the template is gone, so only a toast
     * is shown; otherwise NewLeadActivity gets the form id, the language and the lead's file name.
     */
    private void editLead(LeadData edited_lead) {
        // Check if the template still exists
        if (session.getLeadFormById(edited_lead.usedLeadFormId, edited_lead.language) == null) {
            Toast.makeText(this, getResources().getString(R.string.template_nonexistant), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, NewLeadActivity.class);
            intent.putExtra("chosenTemplateId", edited_lead.usedLeadFormId);
            // choose the corresponding template language
            intent.putExtra("chosenTemplateLanguage", edited_lead.language);
            // Pass the edited lead's file name to the NewLeadActivity
            intent.putExtra("leadDataFilename", edited_lead.getFileName());
            // Start the new Activity with the intent
            startActivity(intent);
        }
    }

    /**
     * Asks for an address in a dialog whose OK button validates before closing. The request goes
     * to session.forwardLead, and its answer arrives in onTaskCompleted as a forwardLead task,
     * where the payload is cast back to LeadData.
     */
    private void forwardLead(final LeadData forwarded_lead) {

        // Get some input first
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edittext.setGravity(Gravity.CENTER);
        builder.setTitle(R.string.forward_lead_description);
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, null); // Stub, will be overridden later
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        final AlertDialog dialog = builder.create();
        // show() must run before getButton below, since an AlertDialog's buttons exist only once
        // it is shown; a listener set directly on the button keeps the dialog open on a bad
        // address.
        dialog.show();

        // Override the .show() function listener to prevent auto closure
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = edittext.getText().toString();
                // An empty string fails before the pattern is tried; only a match dismisses the
                // dialog and starts the request, otherwise a note names the rejected text and the
                // dialog stays open.
                boolean wellformedMail = !email.equals("") && Utils.EMAIL_PATTERN.matcher(email).matches();
                if (wellformedMail) {
                    dialog.dismiss();
                    session.forwardLead(thisActivity, forwarded_lead, email);
                } else {
                    Utils.note(thisActivity, "E-Mail \"" + email + "\" " + getString(R.string.not_wellformed));
                }
            }
        });
    }

    /**
     * Shared by the per-lead menu and the sort menu; every item from either lands in
     * onMenuItemClick.
     */
    public void showPopupMenu(View v, int menu) {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(menu, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
    }

    /**
     * Sorts the list in place. Alphabet mode compares the company field with String.compareTo, so
     * it is case-sensitive and ascending: for "Acme" and "Bolt", "Bolt".compareTo("Acme") is 1,
     * negated to -1, so Acme comes first. Leads without a company go after all that have one.
     */
    private void sortLeads(ArrayList<LeadData> leadsToBeSorted) {
        if (sortingByAlphabet) {
            Collections.sort(leadsToBeSorted, new Comparator<LeadData>() {
                public int compare(LeadData lead1, LeadData lead2) {
                    String company1 = lead1.dataContact.get("company");
                    String company2 = lead2.dataContact.get("company");
                    int result;
                    if (company1 != null && company2 != null) {
                        result = -company2.compareTo(company1);
                    }
                    else if (company1 != null) {
                        result = -1;
                    }
                    else if (company2 != null) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                    return reverseSort ? -result : result;
                }
            });
        }
        else {
            // Time mode compares timeFinished as strings, newest first; for digit strings of equal
            // length this is numeric order. Leads with no time go before the rest. In both modes
            // reverseSort negates the result, which also moves the leads with a missing value to
            // the other end.
            Collections.sort(leadsToBeSorted, new Comparator<LeadData>() {
                public int compare(LeadData lead1, LeadData lead2) {
                    String time1 = lead1.timeFinished;
                    String time2 = lead2.timeFinished;
                    int result;
                    if (time1 != null && time2 != null) {
                        result = time2.compareTo(time1);
                    }
                    else if (time1 != null) {
                        result = 1;
                    }
                    else if (time2 != null) {
                        result = -1;
                    }
                    else {
                        result = 0;
                    }
                    return reverseSort ? -result : result;
                }
            });
        }
    }

    /**
     * Edit and forward act on selectedLead; the two sort items re-sort only the saved list in
     * place and tell its adapter to redraw. Unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Log.v("AddLeads", "Clicked menu item " + menuItem.getItemId());
        switch (menuItem.getItemId()) {
            case R.id.button_managelead_edit:
                // Edit the lead
                editLead(selectedLead);
                return true;
            case R.id.button_managelead_forward:
                // Forward the lead
                forwardLead(selectedLead);
                return true;
            case R.id.button_managelead_sort_alphabet:
                // Choosing alphabet while already on alphabet toggles the direction; coming from
                // time sort starts ascending. Repeated alphabet taps after a time sort give
                // reverseSort false, true, false.
                reverseSort = sortingByAlphabet && !reverseSort;
                sortingByAlphabet = true;
                sortLeads(onlineLeads);
                // Finally notify the adapter, so it redraws the list
                ((ManageLeadsListAdapter) leads_online_listview.getAdapter()).notifyDataSetChanged();
                return true;
            case R.id.button_managelead_sort_time:
                // Mirrors the alphabet case: repeated time taps toggle direction, and switching
                // over from alphabet resets it to newest first.
                reverseSort = !sortingByAlphabet && !reverseSort;
                sortingByAlphabet = false;
                sortLeads(onlineLeads);
                // Finally notify the adapter, so it redraws the list
                ((ManageLeadsListAdapter) leads_online_listview.getAdapter()).notifyDataSetChanged();
                return true;
            default:
                return false;
        }
    }

    /**
     * Every completed request comes through here. The progress dialog is updated with false for
     * every task before anything else, even when the message is null, which ends handling. A
     * message starting "returnCode = 450" closes the activity before any task branch runs; one
     * starting "returnCode = 200" records a new manual login time before the task-specific
     * branches.
     */
    @Override
    public void onTaskCompleted(final SessionHandler.RequestType task, String returnMessage, Object payload) {
        Log.v("AddLeads","ManageLeadsActivity::onTaskCompleted() for task " + task);
        runOnUiThread(new Runnable() {
            public void run() {
                progress = Utils.showProgress(thisActivity, progress, false, task);
            }
        });
        if (returnMessage == null) return;

        if (returnMessage.startsWith("returnCode = 450")) {
            // Leave the activity on return code 450
            finish();
            return;
        } else if (returnMessage.startsWith("returnCode = 200")) { //200 is OK return code
            // update the timestamp of the last manual login
            session.setLastManualLoginTimestamp(Utils.getTimeStamp());
        }

        if (task == SessionHandler.RequestType.forwardLead) { //if it was a leadForward
            final LeadData lead = (LeadData) payload;
            if (returnMessage.startsWith("returnCode = 200")) { //200 is OK return code
                Utils.note(this, getResources().getString(R.string.forward_lead_success) + " \"" + lead.getDisplayName() + "\"");
            }
            else {
                // split keeps only the text between the first and second colon, so "returnCode =
                // 500: quota" yields " quota".
                Utils.note(this, getResources().getString(R.string.forward_lead_failed) + " \"" + lead.getDisplayName() + "\": " + returnMessage.split(":" )[1]);
            }
        }

        if (task == SessionHandler.RequestType.saveLead) { //if it was a leadSave
            final LeadData lead = (LeadData) payload;
            // Parse the return codes and provide appropriate feedback
            if (returnMessage.startsWith("returnCode = 200")) { //200 is OK return code
                Utils.note(this, getResources().getString(R.string.save_lead_online_success) + " \"" + lead.getDisplayName() + "\"");
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Before this resume's lists are shown, they are loaded again: storage
                        // already holds the lead as uploaded.
                        if (offline_adapter == null) {
                            populateLayouts();
                            return;
                        }
                        // remove finds the entry through LeadData's equals; add appends without
                        // sorting, so the uploaded lead stays at the end of the saved list until
                        // the next sort.
                        unsavedLeads.remove(lead);
                        onlineLeads.add(lead);
                        offline_adapter.notifyDataSetChanged();
                        online_adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // Here everything after the first colon is kept, so further colons stay in the
                // shown reason.
                Utils.note(this, getResources().getString(R.string.save_lead_online_failure) + " \"" + lead.getDisplayName() + "\": " + returnMessage.substring(returnMessage.indexOf(':') + 1));
            }
        }
        // The payload holds a "guestIds" array. Each entry is turned into a string, and the
        // session deletes uploaded local leads whose id is not in it, answering with
        // delete_nonexisting_leads.
        if (task == SessionHandler.RequestType.request_existing_leads_ids) {
            if (returnMessage.startsWith("returnCode = 200")) {
                JSONObject json_answer = (JSONObject) payload;
                // toString turns each entry into text, so a numeric id 42 becomes "42".
                JSONArray existing_leads_json = json_answer.getJSONArray("guestIds");
                ArrayList<String> existing_lead_ids = new ArrayList<>();
                for (Object guestId: existing_leads_json) {
                    existing_lead_ids.add(guestId.toString());
                }
                session.deleteAllNoLongerExistingLeads(existing_lead_ids, this);
                Log.v("AddLeads", "Found " + existing_lead_ids.size() + " existing leads on backend.");
            } else {
                Log.e("AddLeads", "request_existing_leads_ids returned with message " + returnMessage);
            }
        }
        if (task == SessionHandler.RequestType.delete_nonexisting_leads) {
            if (returnMessage.equals("success")) {
                // The payload is the count of deleted leads; only a positive count triggers a full
                // reload, which goes back through populateLayouts and the two list answers.
                int deleted_number = (int) payload;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (deleted_number > 0) {
                            populateLayouts();
                        }
                    }
                });
            }
        }
        if (task == SessionHandler.RequestType.getUnsavedLeads) {
            unsavedLeads = (ArrayList<LeadData>)payload;
            unsavedLeadsAvailable = true;
        }
        if (task == SessionHandler.RequestType.getSavedLeads) {
            onlineLeads = (ArrayList<LeadData>)payload;
            savedLeadsAvailable = true;
        }

        // Example: getUnsavedLeads arriving first leaves the flags at true and false, so nothing
        // is built; the later getSavedLeads makes both true and triggers the build. Limiting this
        // to the two list tasks keeps other results from rebuilding while the flags are still up
        // from the last load.
        if ((task == SessionHandler.RequestType.getUnsavedLeads || task == SessionHandler.RequestType.getSavedLeads) && unsavedLeadsAvailable && savedLeadsAvailable) {
            runOnUiThread(new Runnable() {
                public void run() {
                    populateLayoutsInternal();
                }
            });
        }
    }

    /**
     * The session is fetched again on each resume. Sync is started before the lists are requested;
     * both run asynchronously and report back through onTaskCompleted.
     */
    @Override
    protected void onResume() {
        Log.v("AddLeads", "ManageLeadsActivity::onResume()");
        // get access to current instance of the singleton SessionHandler
        session = SessionHandler.getInstance(this);
        if (!returnedFromFilterNoSyncing) {
            // perform logic for automatic synchronisation with backend
            performSyncTasks();
            // populate the layouts correspondingly
            populateLayouts();
        }
        // Cleared whether or not it was set, so only the resume right after a filter result skips
        // the reload.
        returnedFromFilterNoSyncing = false;
        // finish the usual onResume() stuff
        super.onResume();
    }

    /**
     * Returns early unless the session says the user was logged in, and does nothing without
     * network. The spinner is shown only when syncAllLeads reports a positive count, and
     * onTaskCompleted updates it for every finished task. The request for backend lead ids goes
     * out even when nothing was synced.
     */
    private void performSyncTasks() {
        Log.v("AddLeads","ManageLeadsActivity::performSyncTasks()");
        // Check if the company user was logged in when this activity was called the last time
        if (!session.getWasLoggedIn()) {
            // No, so there is nothing to synchronise automatically
            return;
        } else {
            Log.v("AddLeads", "User was logged in.");
        }
        // Now perform syncing to the backend, first save all local leads to the server
        if (session.isNetworkAvailable()) {
            int num_leads_synching = session.syncAllLeads(this);
            // Show a spinner to indicate that the saving process is happening
            if (num_leads_synching > 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress = Utils.showProgress(thisActivity, progress, true, SessionHandler.RequestType.saveLead);
                    }
                });
                Log.v("AddLeads", "Network is available. Syncing " + num_leads_synching + " leads");
            }
            // Request the list of all leads that still exist at the backend.
            // The returned list will be used to synchronise the content of this device to the one the user sees on the backend.
            session.requestExistingLeadIds(this);
        }
    }

    /**
     * Opens the sort menu; its choices are handled in onMenuItemClick.
     */
    public void changeSorting(View v) {
        showPopupMenu(v, R.menu.manage_lead_sort);
    }

    /**
     * Passes the current range, -1 for both before any filter was applied, and waits for the
     * answer in onActivityResult.
     */
    public void changeFilter(View v) {
        Intent intent = new Intent(this, FilterPickerActivity.class);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        startActivityForResult(intent, REQUEST_FILTER_PARAMETERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted answer from the filter picker is used; a cancelled one leaves the flag
        // unset, so the following resume syncs and reloads as usual.
        if (requestCode == REQUEST_FILTER_PARAMETERS && resultCode == Activity.RESULT_OK) {
            returnedFromFilterNoSyncing = true;

                // Get data from the intent
            startDate = data.getLongExtra("startDate", 0); // second argument is the default to use if the key isn't found
            // A missing start falls back to 0 and a missing end to the current time, so an absent
            // bound does not narrow the range on that side.
            endDate = data.getLongExtra("endDate",  Calendar.getInstance().getTimeInMillis());

            useFilter(startDate, endDate);
        }
    }

    /**
     * Takes the saved leads from the session's getSavedLeads overload that returns the list
     * directly and keeps only those finished within start and end, both inclusive. timeFinished is
     * read as seconds and multiplied by 1000 to match the millisecond bounds: "1500" becomes
     * 1,500,000. The unsaved list is not filtered. The kept list becomes onlineLeads, is sorted
     * with the current settings and replaces the online adapter's contents.
     */
    private void useFilter(long start, long end) {
        ArrayList<LeadData> list = session.getSavedLeads();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);

        String startDateText = cal.getTime().toString();
        cal.setTimeInMillis(end);
        String endDateText = cal.getTime().toString();
        Log.v("AddLeads", "Picking leads between " + startDateText + " / " + start
                + " and " + endDateText + " / " + end);

        for (int i = 0; i < list.size(); i++) {
            // Count if lead time earlier then start date
            if ((Long.valueOf(list.get(i).timeFinished) * 1000 < start)
            // Or count if lead later then end date
                || (Long.valueOf(list.get(i).timeFinished) * 1000 > end)) {
                Log.v("AddLeads", "lead is not in: " + list.get(i).timeFinished);
                list.remove(i);
                // Stepping back after remove keeps the element that shifted into slot i from being
                // skipped.
                i--;
            }
        }
        onlineLeads = list;

        sortLeads(list);
        // Finally notify the adapter, so it redraws the list
        ManageLeadsListAdapter adapter = (ManageLeadsListAdapter) leads_online_listview.getAdapter();
        adapter.clear();
        adapter.addAll(onlineLeads);
        leads_online_listview.invalidate();
    }
}
