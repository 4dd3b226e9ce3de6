package com.beltavel.addleads;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.beltavel.addleads.abby.AbbyInstance;
import com.beltavel.addleads.stubserver.StubServer;
import com.beltavel.addleads.utils.SessionHandler;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the server stand-in on 127.0.0.1, a fresh session, waiting for answers. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {}

    /** Starts the server stand-in once and points the app at it; clears the app's singletons. */
    public static StubServer server() {
        try {
            if (server == null)
                server = StubServer.start(0);
            // Set each time: a test with another Robolectric configuration runs in its own class
            // loader, with its own copy of this class and its own server.
            System.setProperty("addleads.api", server.apiUrl());
            System.setProperty("addleads.ocr", server.ocrUrl());
            setStatic(SessionHandler.class, "instance", null);
            setStatic(AbbyInstance.class, "instance", null);
            return server;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (answers come from the server's threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the session as the login screen does and picks the event. */
    public static SessionHandler loggedIn(String user, String password, String eventId) {
        SessionHandler session = SessionHandler.getInstance(RuntimeEnvironment.getApplication());
        final String[] answer = new String[1];
        session.loginAttempt((type, result, extra) -> answer[0] = result, user, password);
        waitFor("login", () -> answer[0] != null);
        assertTrue(answer[0], answer[0].startsWith("returnCode = 200"));
        session.setEventId(eventId);
        return session;
    }

    /** The activity that the given one started last, or fails. */
    public static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            fail("no activity started from " + from.getClass().getSimpleName());
        return next;
    }
}
