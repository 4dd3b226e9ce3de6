/*
 * Robolectric tests for the login screen and the steps after it. They cover field validation, the
 * privacy-policy and terms dialogs, the remembered password, the server's login return codes,
 * password reset, the staging PIN opened by a long swipe, the instance and event pickers, and
 * token checks. Tests drive LoginActivity by setting field text and clicking, then read field
 * errors, toasts, dialogs, started intents and the addleads_preferences store. Some tests call
 * SessionHandler directly through answer() and wait for its report. press() idles the main looper
 * so that a dialog button's handler has run before the test looks.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.beltavel.addleads.interfaces.OnTaskCompleted;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.SessionHandler;
import com.beltavel.addleads.utils.SessionHandler.RequestType;

import java.util.List;
import java.util.function.Consumer;

/** Jobs 2 (log in), 3 (forgot password), 4 (staging access), 5 (pick instance / event), 22 (token check). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set again in setUp; the forgot-password tests read the password resets it recorded.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @Test
    public void formErrorsAndWrongPasswordShowOnTheFields() {
        // Empty fields, then a malformed address, then a wrong password: each error shows on its
        // own field and no token is stored.
        LoginActivity login = open();
        EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);

        signIn(login, "", "");
        assertEquals("This field is required", String.valueOf(email.getError()));
        assertEquals("This field is required", String.valueOf(password.getError()));
        signIn(login, "demo.example.com", "demo1234");
        assertEquals("This e-mail address is invalid", String.valueOf(email.getError()));
        assertNull(password.getError());
        assertNull("no login attempt for an invalid form", ShadowAlertDialog.getLatestAlertDialog());

        // Marks the policy as accepted for this user, so the wrong password reaches the server
        // instead of stopping at the policy dialog.
        SessionHandler.getInstance(login).acceptPP("demo@example.com");
        signIn(login, "demo@example.com", "wrong");
        // Waits for the server's 402 answer, which the screen shows on the password field.
        TestSupport.waitFor("402 answer", () -> password.getError() != null);
        assertEquals("This password is incorrect", password.getError().toString());
        assertNull(email.getError());
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void firstLoginAsksPrivacyPolicyThenStoresTokenAndGoesOnToEventChoice() {
        LoginActivity login = open();
        signIn(login, "demo@example.com", "demo1234");
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy policy", shadowOf(policy).getTitle().toString());
        press(policy, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("The privacy policy was not accepted.", ShadowToast.getTextOfLatestToast());

        // The refusal was not kept, so signing in again asks for the policy again.
        signIn(login, "demo@example.com", "demo1234");
        policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        press(policy, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);

        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("demo@example.com", prefs().getString("lastUsername", ""));
        // two events: only the event choice is started; the main menu waits for its answer
        Intent pick = TestSupport.started(login);
        assertEquals(PickFromListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("events", pick.getStringExtra("mode"));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
        // A cancelled result from the picker must neither start the main menu nor finish the login
        // screen.
        shadowOf(login).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled choice stays here", shadowOf(login).peekNextStartedActivity());

        PickFromListActivity events = Robolectric.buildActivity(PickFromListActivity.class, pick).setup().get();
        // Position 1 is the second event in the list.
        shadowOf((ListView) events.findViewById(R.id.pick_from_list_listview)).performItemClick(1);
        // Passes the picker's own result code back to the login screen, as the system would.
        shadowOf(login).receiveResult(pick, shadowOf(events).getResultCode(), null);
        assertEquals("102", SessionHandler.getInstance(login).getEventId());
        assertEquals(MainmenuActivity.class.getName(), TestSupport.started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void rememberedPasswordIsStoredEncryptedAndFilledInNextTime() {
        LoginActivity login = open();
        SessionHandler.getInstance(login).acceptPP("demo@example.com");
        login.findViewById(R.id.remember_password).performClick();
        signIn(login, "demo@example.com", "demo1234");
        // Waited for, because the password is stored only after the login answer arrives.
        TestSupport.waitFor("stored password", () -> !prefs().getString("savedPassword", "").isEmpty());
        String stored = prefs().getString("savedPassword", "");
        // The stored value serves as the failure message, so plain text in it would show.
        assertFalse(stored, stored.contains("demo1234"));

        LoginActivity next = open();
        CheckBox remember = next.findViewById(R.id.remember_password);
        EditText password = next.findViewById(R.id.password);
        assertEquals("demo@example.com", ((EditText) next.findViewById(R.id.email)).getText().toString());
        assertTrue(remember.isChecked());
        // Unlike the address, the password is waited for, because it is filled in after the screen
        // opens.
        TestSupport.waitFor("password filled in", () -> "demo1234".equals(password.getText().toString()));

        remember.performClick();
        assertEquals("unchecking forgets the password", "", prefs().getString("savedPassword", ""));
    }

    @Test
    public void termsDialogAcceptCallsServerAndContinues() throws Exception {
        // a server of its own: accepting the terms changes the user there for good
        StubServer own = StubServer.start(0);
        // The shared API address is saved here and restored in finally, so later tests talk to the
        // shared server again.
        String shared = System.getProperty("addleads.api");
        // The login screen created after this sends its requests to the server named by
        // addleads.api, as the counts on own.requests() below confirm.
        System.setProperty("addleads.api", own.apiUrl());
        try {
            LoginActivity login = open();
            SessionHandler session = SessionHandler.getInstance(login);
            // Accepted beforehand, so the terms dialog is the only one that appears.
            session.acceptPP("terms@example.com");
            signIn(login, "terms@example.com", "terms1234");
            TestSupport.waitFor("terms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Terms and conditions", shadowOf(terms).getTitle().toString());

            // an expired session (450) on accepting logs in again, and the terms are asked again
            session.setToken("expired");
            press(terms, DialogInterface.BUTTON_POSITIVE);
            // Waits until a dialog other than the first terms dialog is the latest one shown.
            TestSupport.waitFor("new terms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != terms);
            assertTrue(ShadowToast.showedToast("Session invalid"));
            assertTrue(ShadowToast.showedToast("The terms and conditions were not accepted."));
            // Two logins: the sign-in itself and the login made again after the 450 answer.
            assertEquals(2, count(own.requests(), "/leadsApi/login/"));
            assertNull(shadowOf(login).peekNextStartedActivity());

            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            TestSupport.waitFor("accepted", () -> shadowOf(login).peekNextStartedActivity() != null);
            // Two calls: the one refused with the expired token and the one that succeeded.
            assertEquals(2, count(own.requests(), "/leadsApi/acceptAGB/"));
            assertTrue(ShadowToast.showedToast("Terms and conditions accepted."));
            assertFalse(session.getNeedsToAcceptAGB());
            assertEquals(PickFromListActivity.class.getName(), TestSupport.started(login).getComponent().getClassName());
        } finally {
            System.setProperty("addleads.api", shared);
            own.stop();
        }
    }

    @Test
    public void loginReturnCodesGiveMessagesAndStoreNothing() {
        LoginActivity login = open();
        SessionHandler session = SessionHandler.getInstance(login);
        String[][] cases = {
                {"demo@example.com", "wrong", "returnCode = 402: Wrong password."},
                {"blocked@example.com", "blocked1234", "returnCode = 400: This account is deactivated."},
                {"visitor@example.com", "visitor1234", "returnCode = 403: This account may not use the app."},
                {"empty@example.com", "empty1234", "returnCode = 401: This account has no instances."}};
        for (String[] c : cases) {
            Object[] got = answer(listener -> session.loginAttempt(listener, c[0], c[1]));
            assertEquals(c[0], c[2], got[1]);
            // Hands the report to the login screen as if the request had completed through it.
            login.onTaskCompleted((RequestType) got[0], (String) got[1], got[2]);
            if (!c[2].contains("402")) {
                String toast = ShadowToast.getTextOfLatestToast();
                // substring(18) skips the 18 characters of "returnCode = 402: ", which leaves for
                // example "Wrong password.", the text the toast must end with.
                assertTrue(toast, toast.startsWith("Error:") && toast.endsWith(c[2].substring(18)));
            }
            assertEquals("", prefs().getString("token", ""));
            assertEquals("", prefs().getString("lastUsername", ""));
            assertFalse(prefs().getBoolean("wasLoggedIn", false));
            assertNull(session.instances);
            assertNull(shadowOf(login).peekNextStartedActivity());
        }
    }

    @Test
    public void forgotPasswordRefusesMalformedAddressAndSendsReset() {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.email)).setText("demo@example");
        // The dialog opens with the address already typed into the login field.
        textView(login.getWindow().getDecorView(), "Forgot password?").performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("demo@example", address.getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("E-Mail \"demo@example\" is not well-formed.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The count of resets before the request, so the new reset can be found at that index.
        int resets = server.passwordResets().size();
        address.setText("demo@example.com");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        View screen = login.getWindow().getDecorView();
        // The Snackbar text is searched for as any TextView under the screen's decor view.
        TestSupport.waitFor("Snackbar", () -> textView(screen, "A password reset link was sent to demo@example.com.") != null);
        List<String> sent = server.passwordResets();
        assertEquals(resets + 1, sent.size());
        assertEquals("demo@example.com", sent.get(resets));
    }

    @Test
    public void forgotPasswordForUnknownAddressShowsServerError() {
        LoginActivity login = open();
        login.fotgotPasswordClicked(null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("nobody@example.com");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        View screen = login.getWindow().getDecorView();
        TestSupport.waitFor("Snackbar", () -> textView(screen, "404 - unknown user") != null);
        assertTrue(textView(screen, "404 - unknown user").getText().toString().startsWith("Error:"));
        assertFalse(server.passwordResets().contains("nobody@example.com"));
    }

    @Test
    public void longSwipeAsksStagingPinAndWrongPinIsRefused() {
        LoginActivity login = open();
        swipe(login, 100, 250);
        assertNull("a short swipe does nothing", ShadowAlertDialog.getLatestAlertDialog());

        swipe(login, 50, 400);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("PIN dialog", pin);
        assertEquals("Enter password for preview.example access.", shadowOf(pin).getMessage().toString());
        ((EditText) shadowOf(pin).getView()).setText("0000");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionHandler.getInstance(login).getStagingAccess());
        assertEquals(View.GONE, login.findViewById(R.id.login_textview_miostage).getVisibility());
    }

    @Test
    public void pickingInstanceThenEventSetsThemInTheSession() {
        SessionHandler session = TestSupport.loggedIn("multi@example.com", "multi1234", "101");
        PickFromListActivity instances = pick("instances");
        ListView list = instances.findViewById(R.id.pick_from_list_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Demo Fairs", list.getAdapter().getItem(0));
        assertEquals("Partner Network", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals("200", session.getInstanceId());
        assertEquals(Activity.RESULT_OK, shadowOf(instances).getResultCode());
        assertTrue(instances.isFinishing());

        PickFromListActivity events = pick("events");
        list = events.findViewById(R.id.pick_from_list_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Partner Days 2025, Congress Centre", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("201", session.getEventId());
        assertEquals(Activity.RESULT_OK, shadowOf(events).getResultCode());
    }

    @Test
    public void checkTokenValidReportsValidAndInvalidToken() {
        SessionHandler session = TestSupport.loggedIn("demo@example.com", "demo1234", "101");
        Object[] got = answer(session::checkTokenValid);
        assertEquals(RequestType.tokenValid, got[0]);
        assertEquals("returnCode = 200: Token valid.", got[1]);

        session.setToken("bogus");
        got = answer(session::checkTokenValid);
        assertEquals("returnCode = 450: Token invalid.", got[1]);
        assertEquals(450, ((JSONObject) got[2]).getInt("returnCode"));
    }

    // ---- helpers

    private static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static PickFromListActivity pick(String mode) {
        // The mode extra selects whether the picker lists instances or events; the title and
        // description are only display text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickFromListActivity.class)
                .putExtra("title", "Choose").putExtra("desc", "Choose one").putExtra("mode", mode);
        return Robolectric.buildActivity(PickFromListActivity.class, intent).setup().get();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void press(android.app.Dialog dialog, int which) {
        // The platform and androidx AlertDialog classes share no getButton type, so each kind is
        // cast on its own.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the app keeps its token, last user and saved password in this
        // store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("addleads_preferences", 0);
    }

    /** Runs a session call and waits for what it reports: {type, message, object}. */
    private static Object[] answer(Consumer<OnTaskCompleted> call) {
        Object[] got = new Object[3];
        // The listener copies type, message and object into the array; the wait ends once the type
        // has been set.
        call.accept((type, result, object) -> { got[0] = type; got[1] = result; got[2] = object; });
        TestSupport.waitFor("answer", () -> got[0] != null);
        return got;
    }

    /** A touch that goes down and up again further along the x axis, as the user's finger does. */
    private static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down and up 200 ms apart at the same height, with no meta keys pressed.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 600, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 600, 0));
    }

    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) if (s.equals(item)) n++;
        return n;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The TextView under view whose text contains the given text, or null. */
    private static TextView textView(View view, String text) {
        // Matches text that is contained, not equal; the search is depth-first and the first match
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
