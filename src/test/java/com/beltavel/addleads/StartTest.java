/*
 * A Robolectric test that opens the main menu while logged out and checks that it starts the login
 * screen, then inspects and draws that screen. It prints every visible non-empty text on the
 * screen, checks the sign-in button label, and renders the window's view tree into a PNG. Native
 * graphics mode makes drawing produce real pixels. The qualifiers fix a 360×640 dp screen at
 * xhdpi, a factor of 2, which gives the 720×1280 pixels used below.
 */
package com.beltavel.addleads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Job 1 and the README's start command: the launcher opens; logged out, it sends the user to the
 * login screen. Prints the texts of that screen and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherOpensLoginScreenWhenLoggedOut() throws Exception {
        // Clears the session singleton, so the menu finds no login.
        TestSupport.server();
        MainmenuActivity menu = Robolectric.buildActivity(MainmenuActivity.class).setup().get();
        Intent next = TestSupport.started(menu);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent so the login screen receives whatever extras the menu
        // added.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get();
        View root = login.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen opened: " + login.getClass().getSimpleName() + "\n" + texts);
        assertEquals("Sign in",
                ((TextView) login.findViewById(R.id.sign_in_button)).getText().toString());

        // Exact specs matching the bitmap make the layout fill all 720×1280 pixels before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the stream throws if the target directory
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk in child order; an INVISIBLE or GONE view is skipped together with its
     * whole subtree, and each non-empty text is added as a line indented by two spaces.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
