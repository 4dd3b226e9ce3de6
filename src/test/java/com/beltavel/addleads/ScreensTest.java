/*
 * Robolectric tests that drive four screens against the local test server: choosing a lead form
 * from the main menu, the statistics page, the tutorial video and the theme settings. Each test
 * builds activities through the build helper and then checks either the intent they started, read
 * with TestSupport.started, or their views and shadows. Tests that need server answers log in
 * through TestSupport.loggedIn first. They then poll with TestSupport.waitFor, which idles the
 * main looper until replies from the server's threads have been delivered.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.beltavel.addleads.api_data.LeadData;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.EnhancedMediaController;
import com.beltavel.addleads.utils.SessionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Jobs 7 (choose a lead form), 18 (statistics), 19 (tutorial video) and 20 (settings). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned before each test; the statistics test reads the leads it holds to work out the
     * expected total.
     */
    private StubServer server;

    /**
     * Runs before every test so the API properties point at the server and the SessionHandler and
     * AbbyInstance singletons are cleared; otherwise a session from an earlier test would carry
     * over.
     */
    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void leadFormChoiceListsOnlyFormsOfTheLeadTypeAndOpensTheCaptureScreen() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        // Building the menu while logged in starts loading the lead forms, and the next line waits
        // until both forms, one standard and one speed, are stored in the session.
        MainmenuActivity menu = Robolectric.buildActivity(MainmenuActivity.class).setup().get();
        TestSupport.waitFor("lead forms", () -> session.generatedLeadForms.size() == 2);

        menu.findViewById(R.id.fab_newlead).performClick();
        // The chooser is built from the intent the menu actually started, so any extras the menu
        // put on it reach the screen.
        ChooseLeadTemplateActivity standard = build(ChooseLeadTemplateActivity.class, TestSupport.started(menu));
        // The session holds two forms, but only the one matching the standard-lead button is
        // listed.
        assertEquals(Arrays.asList("Standard lead (English)"), titles(standard));
        // Clicking row 0 must start the capture screen with that form's template id "11" and
        // language "en" as extras.
        Intent capture = clickForm(standard, 0);
        assertEquals(NewLeadActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("11", capture.getStringExtra("chosenTemplateId"));
        assertEquals("en", capture.getStringExtra("chosenTemplateLanguage"));

        // Granted before the speed-lead click, whose path ends in ScanSpeedleadActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.fab_speedlead).performClick();
        ChooseLeadTemplateActivity speed = build(ChooseLeadTemplateActivity.class, TestSupport.started(menu));
        assertEquals(Arrays.asList("Speed lead (English)"), titles(speed));
        Intent scan = clickForm(speed, 0);
        assertEquals(ScanSpeedleadActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("12", scan.getStringExtra("chosenTemplateId"));

        // with no forms the screen tells the user and closes
        session.resetGeneratedForms();
        // A plain intent with no extras is enough here, because the screen finishes during setup
        // once the forms have been reset.
        ChooseLeadTemplateActivity none = build(ChooseLeadTemplateActivity.class, new Intent(app, ChooseLeadTemplateActivity.class));
        assertTrue(none.isFinishing());
        assertEquals(app.getString(R.string.no_lead_forms_detected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsShowTheServersHtmlWithTheStoredLeads() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        HashMap<String, String> contact = new HashMap<>();
        contact.put("company", "Stats Corp");
        contact.put("lastname", "Quinn");
        // Whole seconds since the epoch; for example, 5999 ms gives "5".
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        session.saveLeadOffline(new LeadData(now, now, "", "", contact, null, "en", "100", "101", "7", "11", null));
        String[] upload = new String[1];
        // The callback runs later, so a one-element array carries its result string out of the
        // lambda.
        session.syncAllLeads((type, result, lead) -> upload[0] = result);
        TestSupport.waitFor("upload", () -> upload[0] != null);
        // A successful sync reports a string beginning "returnCode = 200"; on failure the whole
        // string becomes the assertion message.
        assertTrue(upload[0], upload[0].startsWith("returnCode = 200"));

        StatisticActivity statistics = build(StatisticActivity.class, null);
        ShadowWebView web = shadowOf((WebView) statistics.findViewById(R.id.statistic_webview));
        // The page reaches the WebView through loadDataWithBaseURL only after the server replies,
        // so the test polls for it.
        TestSupport.waitFor("statistics", () -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The server is started once and keeps leads from other tests, so the expected total is
        // counted from its records rather than fixed at 1.
        long total = server.leads().stream().filter(l -> "101".equals(l.get("eventId"))).count();
        // The "<" after the number keeps "Total: 1" from matching a page that says "Total: 12".
        assertTrue(html, html.contains("Stats Corp") && html.contains("Total: " + total + "<"));
        // The latest dialog is the loading dialog the screen shows while fetching; it must be
        // dismissed once the page arrives.
        assertFalse("loading dialog closed", ShadowDialog.getLatestDialog().isShowing());

        // a session the server no longer knows closes the screen
        session.setToken("expired");
        // The rejection arrives asynchronously, so the test waits for the finish instead of
        // checking it right after setup.
        StatisticActivity rejected = build(StatisticActivity.class, null);
        TestSupport.waitFor("rejection", rejected::isFinishing);
    }

    @Test
    public void tutorialVideoPlaysGetsItsControllerAndClosesWithAFade() {
        TutorialVideoActivity tutorial = build(TutorialVideoActivity.class, null);
        VideoView video = tutorial.findViewById(R.id.tutorial_videoview);
        // The video comes from the app's raw resource, addressed by package name and resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.tutorial_video, shadowOf(video).getVideoURIString());
        // START means playback was started during setup.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // once the video size is known, a controller anchored to the video's frame is attached
        MediaPlayer.OnVideoSizeChangedListener[] sizeListener = new MediaPlayer.OnVideoSizeChangedListener[1];
        // This subclass captures the size listener the activity registers, so the test can call it
        // without a real player.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                sizeListener[0] = listener;
            }
        };
        // The activity's prepared listener receives the player, which is where it registers the
        // size listener captured above.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Any non-zero size should do; 640×360 triggers attaching the controller.
        sizeListener[0].onVideoSizeChanged(player, 640, 360);
        // VideoView has no public getter for its controller, so the framework field is read by
        // reflection, and likewise the controller's anchor below.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        assertTrue(controller instanceof EnhancedMediaController);
        assertSame(tutorial.findViewById(R.id.tutorial_videoview_framelayout), ReflectionHelpers.getField(controller, "mAnchor"));

        // Back must both finish the screen and set fade_in and fade_out as the pending transition.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(tutorial).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(tutorial).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void darkThemeSavedInSettingsIsAppliedToTheNextScreens() {
        SettingsActivity settings = build(SettingsActivity.class, null);
        // A fresh Robolectric application has no stored theme, so the light AppTheme and its radio
        // button are expected.
        assertEquals(R.style.AppTheme, (int) shadowOf(settings).callGetThemeResId());
        assertEquals(R.id.settings_theme_light, ((RadioGroup) settings.findViewById(R.id.settings_theme_radiogroup)).getCheckedRadioButtonId());
        settings.findViewById(R.id.settings_theme_dark).performClick();
        // Saving with dark selected finishes the screen with RESULT_OK.
        settings.findViewById(R.id.settings_save_button).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The next screen built reads the stored choice and applies AppTheme_Dark.
        MainmenuActivity menu = build(MainmenuActivity.class, null);
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(menu).callGetThemeResId());

        // going back without saving keeps the stored choice
        SettingsActivity again = build(SettingsActivity.class, null);
        RadioGroup themes = again.findViewById(R.id.settings_theme_radiogroup);
        assertEquals(R.id.settings_theme_dark, themes.getCheckedRadioButtonId());
        // Light is selected but not saved; the back button must cancel and leave the stored dark
        // choice in place.
        again.findViewById(R.id.settings_theme_light).performClick();
        again.findViewById(R.id.settings_back_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // A freshly built settings screen confirms that dark is still stored.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(build(SettingsActivity.class, null)).callGetThemeResId());
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        // Runs the activity from creation through resume and makes it visible; a null intent lets
        // Robolectric supply a default one for the class.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Each row's text is String.valueOf of the adapter item, so the result depends on the items'
     * toString.
     */
    private static List<String> titles(ChooseLeadTemplateActivity screen) {
        ListView list = screen.findViewById(R.id.template_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        return titles;
    }

    private static Intent clickForm(ChooseLeadTemplateActivity screen, int position) {
        ListView list = screen.findViewById(R.id.template_list);
        // performItemClick needs a row view, so one is made through getView with no view to reuse;
        // the row's id comes from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return TestSupport.started(screen);
    }
}
