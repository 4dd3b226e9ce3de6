/*
 * Robolectric tests of ManageLeadsActivity check its offline and online lists, the row popup's
 * edit and forward items, sorting, the date filter through FilterPickerActivity, leads deleted on
 * the server and an upload answer that arrives before the lists. setUp logs in with the LeadsTest
 * credentials; leads are built with LeadsTest.lead, stored on the device and uploaded through
 * syncAllLeads before the screen opens. Most tests open the screen with no active network and wait
 * until the online list has an adapter. The helpers search the view tree by type or text to reach
 * buttons, pickers and popup items, and read row titles straight from the list adapters.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.SessionHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Job 17: the manage-leads screen with its lists, edit, forward, sorting, date filter and server deletions. */
@RunWith(RobolectricTestRunner.class)
public class ManageLeadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Logged-in session shared by the tests and helpers; its saved and unsaved lists are what the
     * screen shows online and offline.
     */
    private SessionHandler session;

    @Before
    public void setUp() {
        server = TestSupport.server();
        session = TestSupport.loggedIn(LeadsTest.USER, LeadsTest.PASSWORD, "101");
    }

    @Test
    public void listsLeadsAndOpensEditAndForward() {
        // Times are in seconds since the epoch.
        session.saveLeadOffline(LeadsTest.lead(session, "11", "Online Co", "Lake", 1_700_000_400L));
        LeadsTest.openMainMenu(session); // uploads the stored lead, downloads the lead forms
        TestSupport.waitFor("upload", () -> session.getSavedLeads().size() == 1);
        // Stored after the upload and shown with no network, so this lead stays in the offline
        // list.
        LeadData local = LeadsTest.lead(session, "11", "Offline Co", "Ocean", 1_700_000_500L);
        session.saveLeadOffline(local);
        ManageLeadsActivity manage = openOffline();
        // A row title joins the company and the last name with " - ", so "Offline Co" and "Ocean"
        // give "Offline Co - Ocean".
        assertEquals(List.of("Offline Co - Ocean"), titles(manage, R.id.leads_offline_listview));
        assertEquals(List.of("Online Co - Lake"), titles(manage, R.id.leads_online_listview));

        clickRow(manage, R.id.leads_offline_listview, 0);
        clickPopupItem("Edit");
        Intent edit = TestSupport.started(manage);
        assertEquals(NewLeadActivity.class.getName(), edit.getComponent().getClassName());
        // Edit reopens the offline lead in NewLeadActivity by its file name, together with its
        // template id "11".
        assertEquals(local.getFileName(), edit.getStringExtra("leadDataFilename"));
        assertEquals("11", edit.getStringExtra("chosenTemplateId"));

        clickRow(manage, R.id.leads_online_listview, 0);
        clickPopupItem("Forward");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = find(dialog.getWindow().getDecorView(), EditText.class);
        address.setText("boss.example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An address without "@" is refused with a toast and the dialog stays open, so a second
        // try can be made in it.
        assertTrue(ShadowToast.showedToast("E-Mail \"boss.example.com\" is not well-formed."));
        assertTrue(dialog.isShowing());
        // Counting the forwards first means get(before) below is the one this click produced.
        int before = server.forwards().size();
        address.setText("boss@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("forward note", () -> ShadowToast.showedToast("Forwarded lead \"Online Co - Lake\""));
        Map<String, Object> forward = server.forwards().get(before);
        assertEquals("boss@example.com", forward.get("forwardTo"));
        assertEquals(session.getSavedLeads().get(0).getGuestId(), forward.get("guestId"));
    }

    @Test
    public void sortingByNameOrTimeTogglesDirectionOnRepeat() {
        // Times 100, 300 and 200 put the names and the times in different orders, so each sort
        // shows up in the list.
        uploaded(LeadsTest.lead(session, "11", "Beta", "B", 1_700_000_100L),
                LeadsTest.lead(session, "11", "Acme", "A", 1_700_000_300L),
                LeadsTest.lead(session, "11", "Gamma", "G", 1_700_000_200L));
        ManageLeadsActivity manage = openOffline();
        // The default order is newest first: Acme (…300), Gamma (…200), Beta (…100).
        assertEquals(List.of("Acme - A", "Gamma - G", "Beta - B"), titles(manage, R.id.leads_online_listview));
        sort(manage, "Sort by name");
        assertEquals(List.of("Acme - A", "Beta - B", "Gamma - G"), titles(manage, R.id.leads_online_listview));
        sort(manage, "Sort by name");
        // Choosing the same sort again reverses it, giving Gamma, Beta, Acme.
        assertEquals(List.of("Gamma - G", "Beta - B", "Acme - A"), titles(manage, R.id.leads_online_listview));
        sort(manage, "Sort by time");
        assertEquals(List.of("Acme - A", "Gamma - G", "Beta - B"), titles(manage, R.id.leads_online_listview));
        sort(manage, "Sort by time");
        // Time first sorts newest first, and the repeat sorts oldest first.
        assertEquals(List.of("Beta - B", "Gamma - G", "Acme - A"), titles(manage, R.id.leads_online_listview));
    }

    @Test
    public void dateFilterKeepsLeadsOnTheBoundsOfTheRange() {
        // Local midnights of today and yesterday in milliseconds; the leads sit exactly on them
        // and two minutes before each.
        long today = midnight(0), yesterday = midnight(-1);
        uploaded(LeadsTest.lead(session, "11", "Today", "T", today / 1000),
                LeadsTest.lead(session, "11", "Late", "L", (today - 120_000) / 1000),
                LeadsTest.lead(session, "11", "Early", "E", yesterday / 1000),
                LeadsTest.lead(session, "11", "Older", "O", (yesterday - 120_000) / 1000));
        ManageLeadsActivity manage = openOffline();

        assertEquals(List.of("Today - T"), filter(manage, picker -> click(picker, "Today")));
        // Leads exactly at midnight belong to the day that starts then: Early (yesterday 00:00) is
        // in and Today (today 00:00) is out, while Late (yesterday 23:58) is in.
        assertEquals(List.of("Late - L", "Early - E"), filter(manage, picker -> click(picker, "Yesterday")));
        assertEquals(4, filter(manage, picker -> click(picker, "All")).size());
        // Custom range from yesterday 12:00 to today 00:00: Late falls inside, Today sits exactly
        // on the end and stays, and Early before 12:00 is dropped.
        assertEquals(List.of("Today - T", "Late - L"), filter(manage, picker -> {
            pick(picker.findViewById(R.id.textview_enddate), today);
            pick(picker.findViewById(R.id.textview_startdate), today + 6 * 3_600_000L); // after the end: refused
            assertTrue(ShadowToast.showedToast("The start time is after the end time."));
            pick(picker.findViewById(R.id.textview_startdate), yesterday + 12 * 3_600_000L);
            // The start shows 12:00 only if the second pick was accepted after the first was
            // refused.
            assertTrue(((TextView) picker.findViewById(R.id.textview_startdate)).getText().toString().endsWith("12:00"));
            click(picker, "OK");
        }));
    }

    @Test
    public void leadDeletedOnServerGoesButUnsentLeadStays() {
        uploaded(LeadsTest.lead(session, "11", "Gone Co", "Away", 1_700_000_700L));
        String guestId = session.getSavedLeads().get(0).getGuestId();
        // The server deletes the uploaded lead, while the session still lists it as saved.
        assertTrue(server.deleteLead(guestId));
        // a speed lead whose visitor data is not available yet (517) waits on the device
        session.saveLeadOffline(LeadsTest.barcodeLead(session, "T517", 1_700_000_600L));

        // Opened with the network on, so the screen can learn from the server that the lead is
        // gone.
        ManageLeadsActivity manage = Robolectric.buildActivity(ManageLeadsActivity.class).setup().get();
        ListView online = manage.findViewById(R.id.leads_online_listview);
        // Waits until the deleted lead has left both the session's saved list and the online list.
        TestSupport.waitFor("lists without the deleted lead", () -> session.getSavedLeads().isEmpty()
                && online.getAdapter() != null && online.getAdapter().isEmpty());
        assertEquals(1, session.getUnsavedLeads().size());
        assertEquals(1, titles(manage, R.id.leads_offline_listview).size());
    }

    @Test
    public void uploadAnsweredBeforeTheListsArriveShowsTheLeadOnline() {
        uploaded(LeadsTest.lead(session, "11", "Early Co", "Quick", 1_700_000_800L));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Only create() runs, so the lists have not been built when the upload's answer is
        // delivered directly below.
        ManageLeadsActivity manage = Robolectric.buildActivity(ManageLeadsActivity.class).create().get();
        manage.onTaskCompleted(SessionHandler.RequestType.saveLead, "returnCode = 200: Save lead success.", session.getSavedLeads().get(0));
        TestSupport.waitFor("lead lists", () -> ((ListView) manage.findViewById(R.id.leads_online_listview)).getAdapter() != null);
        assertEquals(List.of("Early Co - Quick"), titles(manage, R.id.leads_online_listview));
        // The answered lead appears online, and the offline list is empty rather than missing.
        assertEquals(List.of(), titles(manage, R.id.leads_offline_listview));
    }

    // ----- helpers

    private void uploaded(LeadData... leads) {
        for (LeadData lead : leads)
            session.saveLeadOffline(lead);
        // The wait only works when the session had no saved leads before, because it compares the
        // total with the number passed here.
        session.syncAllLeads(session);
        TestSupport.waitFor("uploads", () -> session.getSavedLeads().size() == leads.length);
    }

    private ManageLeadsActivity openOffline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ManageLeadsActivity manage = Robolectric.buildActivity(ManageLeadsActivity.class).setup().get();
        TestSupport.waitFor("lead lists", () -> ((ListView) manage.findViewById(R.id.leads_online_listview)).getAdapter() != null);
        return manage;
    }

    /** The titles the list's rows show. */
    private static List<String> titles(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static void clickRow(Activity activity, int listId, int position) {
        // Lays out the window first so the list has row views to click; the assert fails if the
        // click was not handled.
        layout(activity);
        assertTrue(shadowOf((ListView) activity.findViewById(listId)).performItemClick(position));
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 720x1280 size gives every view real bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Picks the item with this title in the popup menu on screen. */
    private void clickPopupItem(String title) {
        // Searches the latest popup window's content for its ListView, whose adapter items are the
        // menu items.
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks with a null view, using the position as the id.
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    private void sort(ManageLeadsActivity manage, String order) {
        // Layout comes first so the "Sort" button that opens the popup is laid out.
        layout(manage);
        click(manage, "Sort");
        clickPopupItem(order);
    }

    /** Opens the filter picker from the list screen, lets it choose, and hands its result back. */
    private static List<String> filter(ManageLeadsActivity manage, Consumer<FilterPickerActivity> choose) {
        click(manage, "Filter");
        // The intent the "Filter" button started is used to build the picker, and later to send
        // its result back.
        Intent request = TestSupport.started(manage);
        FilterPickerActivity picker = Robolectric.buildActivity(FilterPickerActivity.class, request).setup().get();
        choose.accept(picker);
        // Choosing in the picker must end with RESULT_OK; the result intent is then delivered to
        // the list screen as if the picker had returned.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(manage).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return titles(manage, R.id.leads_online_listview);
    }

    /** Chooses a moment in the date-time picker dialog that the button opens, and presses OK. */
    private static void pick(TextView button, long millis) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The date and time are taken in the local time zone; only hour and minute are set, so any
        // seconds in millis are dropped.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        View content = dialog.getWindow().getDecorView();
        find(content, DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        find(content, TimePicker.class).setHour(c.get(Calendar.HOUR_OF_DAY));
        find(content, TimePicker.class).setMinute(c.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the picked time shows on the button before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Local midnight shifted by days, for example -1 for yesterday 00:00; the time fields are
     * zeroed before the day is moved.
     */
    private static long midnight(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /** Clicks the button with this text. */
    private static void click(Activity activity, String text) {
        // Buttons are TextViews, so the first clickable view in tree order whose text equals the
        // given text is the one clicked.
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView v : views)
            if (text.contentEquals(v.getText()) && v.isClickable()) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns the first match of a depth-first, parent-before-children walk, and fails if the tree
     * has none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        if (found.isEmpty())
            throw new AssertionError("no " + type.getSimpleName());
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A ViewGroup that matches is added and then searched as well, so nested matches are also
        // found.
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
