package com.beltavel.addleads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavel.addleads.api_data.EventSimple;
import com.beltavel.addleads.api_data.InstanceSimple;
import com.beltavel.addleads.utils.SessionHandler;

import java.util.ArrayList;

/**
 * Lists event or instance titles depending on the "mode" extra. A pick stores the chosen id in the
 * session and returns RESULT_OK.
 */
public class PickFromListActivity extends Activity implements AdapterView.OnItemClickListener{

    private SessionHandler session;

    private ArrayList<String> shownTitles = new ArrayList<>();

    String title;
    String desc;
    String mode;

    /**
     * On create, set view onto the corresponding listview
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((AddLeadsApplication)getApplication()).applyTheme(this);
        // The theme is applied before super.onCreate and setContentView so the views are inflated
        // with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_from_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Log.i("AddLeads","PickFromListActivity::onCreate()");

        // The "title", "desc" and "mode" extras are read without checks, and only "events" and
        // "instances" fill the list.
        title = getIntent().getExtras().getString("title");
        desc = getIntent().getExtras().getString("desc");
        mode = getIntent().getExtras().getString("mode");

        setTitle(title);
        session = SessionHandler.getInstance(this);

        final ListView listView = findViewById(R.id.pick_from_list_listview);
        final TextView textView = findViewById(R.id.pick_from_list_text);

        textView.setText(desc);

        switch (mode) {
            // Show list of events
            case "events":
                ArrayList<EventSimple> eventList = session.getEvents();
                for (EventSimple event : eventList) {
                    shownTitles.add(event.displayStringLong);
                }
                break;
            // Show list of instances
            case "instances":
                for (InstanceSimple instance : session.instances) {
                    // Use only name for shown title
                    shownTitles.add(instance.name);
                }
                break;
            // Unknown mode
            default:
                Log.e("AddLeads","PickFromListActivity:: onCreate() - unknown mode");
                break;
        }

        // If there were no entries in the list
        if (shownTitles.size() == 0) {
            // Return result code 0 and exit from activity
            setResult(Activity.RESULT_CANCELED);
            // finish() does not end onCreate, so the adapter below is still set.
            finish();
        }

        listView.setAdapter(new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, shownTitles));
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        Log.v("AddLeads", "PickFromListActivity::onResume()");
        super.onResume();
    }

    /**
     * This function handles the inner listview item clicks
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the source list directly, so that list must keep the order it had
        // when the titles were built.
        switch (mode) {
            // Pick from list of events
            case "events":
                ArrayList<EventSimple> eventList = session.getEvents();
                String eventId = eventList.get(position).eventId;
                // Set eventId
                session.setEventId(eventId);
                Log.v("AddLeads", "PickFromListActivity:: onItemClick() - picked eventId: " + eventId);
                break;
            // Pick from list of instances
            case "instances":
                String instanceId = session.instances.get(position).instanceId;
                // Set instanceId
                session.setInstanceId(instanceId);
                Log.v("AddLeads", "PickFromListActivity:: onItemClick() - picked instancId: " + instanceId);
                break;
            // Unknown mode
            default:
                Log.e("AddLeads","PickFromListActivity:: onItemClick() - unknown mode");
                break;
        }

        // This is reached for every pick, including the unknown-mode branch.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Back is ignored, so the screen is left only by picking an entry or because the list was
     * empty.
     */
    @Override
    public void onBackPressed() {
        // disable the back button input
    }

}
