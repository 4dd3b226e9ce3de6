/*
 * Robolectric tests drive MainmenuActivity against a StubServer from TestSupport and check how it
 * downloads and caches lead forms in SessionHandler, shows lead counts, branding and the update
 * toast, opens screens from its buttons, runs the terms-dialog handlers and reads damaged cached
 * data. Each test logs in through TestSupport, builds the screen with menu() and then polls with
 * TestSupport.waitFor, because server answers arrive after setup returns. offline() clears the
 * active network, so a later start has to rely on what the session already stored. Tests that need
 * another apiVersion or that change a user's state run on a separate server through onOwnServer,
 * which points the addleads.api system property at it and restores the old value afterwards.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.views.AccessibleScalableVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Job 6 (main menu), job 22 (its terms-dialog handlers) and the lead-form download rules. */
@RunWith(RobolectricTestRunner.class)
public class MainmenuTest {
    /**
     * Application context, used both for string resources in expected texts and for the
     * connectivity and permission shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server from TestSupport, fetched again before each test; its dataVersion() and leads()
     * supply the expected values.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void downloadsAndCachesLeadFormsShowsLeadCountsAndPlaysVideo() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        // A lead stored on the device but already marked as saved online, so the device counts
        // expected below read 0 on the first line and 1 on the second.
        LeadData uploaded = lead("Count Corp");
        uploaded.setSavedOnline(true);
        session.saveLeadOffline(uploaded);
        // Every media source reports a 5000 ms duration and no preparation delay, so the
        // background video can start playing under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        MainmenuActivity menu = menu();
        TextView local = menu.findViewById(R.id.mainmenu_statistic_textview);
        TextView online = menu.findViewById(R.id.mainmenu_statistic_textview_lower);
        // Exact text of the device counts: the device label, then "0 " with the first description,
        // then "1 " with the second.
        String localCounts = app.getString(R.string.this_device) + "\n0 " + app.getString(R.string.mainmenu_statistics_desc)
                + "\n1 " + app.getString(R.string.mainmenu_statistics_desc_lower);
        // The forms and both count views are filled asynchronously, so the test waits for all
        // three at once and never checks a half-updated screen.
        TestSupport.waitFor("lead forms and counts", () -> session.generatedLeadForms.size() == 2
                && online.getText().toString().contains(app.getString(R.string.total))
                && local.getText().toString().equals(localCounts));

        assertTrue(ShadowToast.showedToast(app.getString(R.string.new_lead_data)));
        // getData.json holds the server's cached answer, and its instanceId shows which instance
        // the stored forms belong to.
        JSONObject cached = (JSONObject) JSONValue.parse(session.loadStringFromFile("getData.json"));
        assertEquals("100", cached.getString("instanceId"));
        assertEquals(server.dataVersion(), session.getDataVersion());
        assertEquals(2, session.generatedMailTemplates.size());
        // Form 11 of the stub data sends 13 contact elements, and all of them must survive
        // parsing.
        assertEquals(13, session.getLeadFormById("11", "en").elementsContact.size());
        // form 12 sends elementsCustom as an object; its fields come back ordered by fieldSort
        assertEquals(Arrays.asList("titleQuick", "notes"), names(session.getLeadFormById("12", "en").elementsCustom));

        // The expected online total counts the server's leads of instance 100 and event 101 only,
        // which matches the logged-in session.
        long total = server.leads().stream().filter(l -> "100".equals(l.get("instanceId")) && "101".equals(l.get("eventId"))).count();
        // The view's text is passed as the message, so a failure shows what was actually
        // displayed; the line must end with three spaces, the total and the localised "total"
        // word.
        assertTrue(online.getText().toString(), online.getText().toString().endsWith("   " + total + " " + app.getString(R.string.total)));
        assertTrue("background video plays", ((AccessibleScalableVideoView) menu.findViewById(R.id.mainmenu_videoview)).isPlaying());
    }

    @Test
    public void brandingLogoAndColourAreShownAndKeptForTheNextStart() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        MainmenuActivity menu = menu();
        ImageView logo = menu.findViewById(R.id.imageview_branding_logo);
        // Wait for this screen's logo from the server, not the stand-in bitmap that Robolectric decodes
        // for the missing cache file, nor the colour that an earlier test's late answer may store.
        TestSupport.waitFor("server's branding logo", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 240);
        // The first start shows the server's 240x80 logo on the #1E88E5 background, and the colour
        // is also kept in the session.
        assertLogo(menu);
        assertEquals("#1E88E5", session.getBrandingColor());

        offline(); // the next start sends no branding request: the logo comes from the cache
        MainmenuActivity next = menu();
        // Runs the queued main-thread work, so the logo and colour read from the cache are applied
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLogo(next);
    }

    @Test
    public void versionMismatchShowsTheUpdateToast() throws Exception {
        // The stub data's apiVersion is rewritten to "3" for a server of this test's own, so the
        // version the app expects and the one the server reports differ.
        onOwnServer("3", own -> {
            TestSupport.loggedIn("demo@example.com", "demo1234", "101");
            menu();
            // The toast shows the update message followed by a space and the server's version,
            // "3".
            String expected = app.getString(R.string.version_mismatch_please_update) + " 3";
            TestSupport.waitFor("update toast", () -> ShadowToast.showedToast(expected));
        });
    }

    @Test
    public void fabMenuOpensEachScreenAndLogoutEndsTheSession() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        MainmenuActivity menu = menu();
        // Waits until the forms have arrived, so logout at the end has cached data and a data
        // version to clear.
        TestSupport.waitFor("lead forms", () -> session.generatedLeadForms.size() == 2);

        menu.findViewById(R.id.fab_newlead).performClick();
        Intent newLead = TestSupport.started(menu);
        assertEquals(ChooseLeadTemplateActivity.class.getName(), newLead.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing, so false must really
        // be sent for a normal new lead.
        assertFalse(newLead.getBooleanExtra("isSpeedlead", true));

        // speed leads need the camera: refused, the user is told; granted, the form choice opens
        menu.findViewById(R.id.fab_speedlead).performClick();
        // Without the camera permission, the speed-lead button starts a permission request instead
        // of a screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, TestSupport.started(menu).getAction());
        // Request code 6543 is the one replayed below in onRequestPermissionsResult to simulate
        // the refusal.
        assertEquals(6543, shadowOf(menu).getLastRequestedPermission().requestCode);
        menu.onRequestPermissionsResult(6543, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.cannot_use_speedleads_camera), ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the same click opens the form choice directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.fab_speedlead).performClick();
        Intent speed = TestSupport.started(menu);
        assertEquals(ChooseLeadTemplateActivity.class.getName(), speed.getComponent().getClassName());
        // The default here is false, so only an explicit true extra passes.
        assertTrue(speed.getBooleanExtra("isSpeedlead", false));

        assertOpens(menu, R.id.fab_manageleads, ManageLeadsActivity.class);
        assertOpens(menu, R.id.fab_statistics, StatisticActivity.class);
        assertOpens(menu, R.id.fab_settings, SettingsActivity.class);

        // Logout opens the login screen, finishes the menu and clears the session: the logged-in
        // flag, the stored data version and the cached getData.json.
        assertOpens(menu, R.id.fab_logout, LoginActivity.class);
        assertTrue(menu.isFinishing());
        assertFalse(session.getWasLoggedIn());
        assertEquals("", session.getDataVersion());
        assertFalse(new File(app.getFilesDir(), "getData.json").exists());
    }

    @Test
    public void infoButtonsShowDialogsAndTutorialButtonOpensTheVideo() {
        TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        // With no network, no server answer can open a dialog of its own, so the latest alert
        // dialog is the one the info button opened.
        offline();
        MainmenuActivity menu = menu();
        // The handlers are called directly with a null view, as a tap on the info button would
        // call them.
        menu.infoNewlead(null);
        assertDialog(R.string.info_newlead_title, R.string.info_newlead);
        menu.infoSpeedlead(null);
        assertDialog(R.string.info_speedlead_title, R.string.info_speedlead);

        menu.showTutorialVideo(null);
        assertEquals(TutorialVideoActivity.class.getName(), TestSupport.started(menu).getComponent().getClassName());
        // The tutorial screen opens with the fade_in enter animation.
        assertEquals(R.anim.fade_in, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
    }

    /** Job 22: the terms dialog's handlers (on an own server, since accepting changes the user). */
    @Test
    public void termsDialogHandlersAcceptOnTheServerOrClose() throws Exception {
        // "2" replaces "2", so the data stays the same; the separate server only keeps the
        // accepted terms away from the shared server used by the other tests.
        onOwnServer("2", own -> {
            SessionHandler session = TestSupport.loggedIn("terms@example.com", "terms1234", "101");
            // The terms user starts out needing to accept, which is the state the positive handler
            // changes.
            assertTrue(session.getNeedsToAcceptAGB());
            offline();
            MainmenuActivity menu = menu();
            // The positive handler sends the acceptance; once the success toast appears, the
            // session flag is cleared and the server has seen /leadsApi/acceptAGB/.
            menu.onDialogPositiveClick(null);
            TestSupport.waitFor("terms accepted", () -> ShadowToast.showedToast(app.getString(R.string.agb_accept_success)));
            assertFalse(session.getNeedsToAcceptAGB());
            assertTrue(own.requests().contains("/leadsApi/acceptAGB/"));
            // Logging in again reads the flag from the server, which shows the acceptance was
            // stored there and not only in the session.
            SessionHandler again = TestSupport.loggedIn("terms@example.com", "terms1234", "101");
            assertFalse("the server keeps the acceptance", again.getNeedsToAcceptAGB());

            // The negative handler closes the menu.
            menu.onDialogNegativeClick(null);
            assertTrue(menu.isFinishing());
        });
    }

    @Test
    public void leadFormsAreDownloadedOnlyForANewVersionAndOnlyForTheirInstance() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        // The controller is kept so that this same activity can be paused and resumed.
        ActivityController<MainmenuActivity> first = Robolectric.buildActivity(MainmenuActivity.class).setup();
        TestSupport.waitFor("lead forms", () -> session.generatedLeadForms.size() == 2);
        // resuming soon after does not ask for the forms again
        first.pause().resume();
        // No new loading dialog appears after the quick resume; the latest dialog is still the
        // closed one from the first download.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // same version: 304, the cached forms stay
        ShadowToast.reset();
        menu();
        // Right after start the cached forms are already in place, before the server has answered.
        assertEquals(2, session.generatedLeadForms.size());
        // The closed dialog marks the 304 answer as handled; the forms stay and no "new lead data"
        // toast appears.
        TestSupport.waitFor("304 answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.new_lead_data)));
        assertEquals(2, session.generatedLeadForms.size());

        // a new version on the server: 200, downloaded and stored again
        String current = server.dataVersion();
        // Appending "b" makes the server's version differ from the stored one; the finally block
        // restores it so later tests see the usual version.
        server.setDataVersion(current + "b");
        try {
            menu();
            TestSupport.waitFor("new forms", () -> session.getDataVersion().equals(current + "b"));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.new_lead_data)));
            assertEquals(2, session.generatedLeadForms.size());
        } finally {
            server.setDataVersion(current);
        }

        // the cached forms belong to instance 100; in another instance they are not used
        offline();
        // Instance 200 differs from the "100" in the cached data, and offline there is nothing to
        // download, so the menu ends up with no forms and no mail templates.
        session.setInstanceId("200");
        menu();
        assertTrue(session.generatedLeadForms.isEmpty());
        assertTrue(session.generatedMailTemplates.isEmpty());
    }

    @Test
    public void cachedDataWithNullElementsOrMissingArraysIsReadAsFarAsPossible() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        offline();
        // A single valid input field, reused inside the broken form below.
        String field = "{'type':'field','fieldType':'input','fieldInternalName':'lastname','fieldTooltip':'','fieldLabel':'Last name',"
                + "'fieldRequired':true,'fieldSort':1,'minLength':0,'maxLength':9,'fieldValues':{}}";
        // The cached answer puts a null before that field in elementsContact and has no
        // mailTemplates array; single quotes are swapped for double quotes so the JSON stays
        // readable as a Java string.
        session.saveStringToFile("getData.json", ("{'instanceId':'100','dataVersion':'x','leadForms':[{'leadFormId':'31',"
                + "'displayStringShort':'B','displayStringLong':'Broken','name':'b','languageCode':'en','languageFullName':'English',"
                + "'status':'active','standardLead':true,'speedLead':false,'optGroups':{},'elementsContact':[null," + field + "],"
                + "'elementsCustom':[]}]}").replace('\'', '"'));
        // The stored version matches the cache's "x", so the cache counts as current.
        session.setDataVersion("x");

        menu(); // no mailTemplates array: parsing stops there with a note, the form read so far is kept
        assertEquals("Error while parsing data from the API.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, session.generatedLeadForms.size());
        // The null element is skipped and only the valid lastname field is kept.
        assertEquals(Arrays.asList("lastname"), names(session.getLeadFormById("31", "en").elementsContact));
    }

    // ------------------------------------------------------------------ helpers

    private static MainmenuActivity menu() {
        // setup() runs the activity through create, start, resume and the visible state, so its
        // start-up requests have been sent when this returns.
        return Robolectric.buildActivity(MainmenuActivity.class).setup().get();
    }

    private void offline() {
        // A null active network makes the device look offline to the app.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static LeadData lead(String company) {
        HashMap<String, String> contact = new HashMap<>();
        contact.put("company", company);
        contact.put("lastname", "Quinn");
        // Both time arguments are the current time in whole seconds since the epoch.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        return new LeadData(now, now, "", "", contact, null, "en", "100", "101", "7", "11", null);
    }

    private static List<String> names(List<FormElements> elements) {
        List<String> names = new ArrayList<>();
        for (FormElements e : elements)
            names.add(e.fieldInternalName);
        return names;
    }

    /**
     * The casts fail if the logo is not a bitmap or the background is not a plain colour, so a
     * missing logo fails here as well as a wrong size.
     */
    private static void assertLogo(MainmenuActivity menu) {
        ImageView logo = menu.findViewById(R.id.imageview_branding_logo);
        Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(240, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        assertEquals(Color.parseColor("#1E88E5"),
                ((ColorDrawable) menu.findViewById(R.id.linearlayout_branding_logo).getBackground()).getColor());
    }

    /**
     * Compares the latest alert dialog's title and message with the given string resources; it
     * must still be showing.
     */
    private void assertDialog(int title, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Clicks the button and expects the next started intent to target the given screen.
     */
    private static void assertOpens(MainmenuActivity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        assertEquals(screen.getName(), TestSupport.started(menu).getComponent().getClassName());
    }

    /**
     * Lets the body throw checked exceptions, which a Runnable could not.
     */
    private interface ServerUse { void run(StubServer own) throws Exception; }

    /** Runs the body against a server of its own, started from a copy of the data with the given apiVersion. */
    private static void onOwnServer(String apiVersion, ServerUse body) throws Exception {
        // The temporary copy changes apiVersion only where the stub data contains exactly
        // "apiVersion": "2"; any other spacing leaves the data unchanged.
        Path data = Files.createTempFile("t2-stubdata", ".json");
        Files.writeString(data, Files.readString(Paths.get(StubServer.DEFAULT_DATA))
                .replace("\"apiVersion\": \"2\"", "\"apiVersion\": \"" + apiVersion + "\""));
        // Port 0 lets the server pick a free port, and apiUrl() reports where it ended up.
        StubServer own = StubServer.start(0, data);
        // The shared API URL is restored in finally, and the own server and its data file are
        // removed, even when the body fails.
        String shared = System.getProperty("addleads.api");
        System.setProperty("addleads.api", own.apiUrl());
        try {
            body.run(own);
        } finally {
            System.setProperty("addleads.api", shared);
            own.stop();
            Files.delete(data);
        }
    }
}
