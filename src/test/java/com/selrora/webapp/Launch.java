/*
 * Launches MainActivity under Robolectric on a 411 by 891 dp xxhdpi screen with native graphics,
 * either as the launcher would or from an intent URI given as a system property. It lets the main
 * looper run for a second, then prints the started intent, the WebView's last loaded URL, whether
 * the retry panel shows and every visible button and text. Finally it renders the window into a
 * PNG under target.
 */
package com.selrora.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not a test of a job): Android's part, played by Robolectric. It
 * starts the app from the launcher, or from -Dstart.intent (an intent URI: a share, a deep link, a
 * widget tap), prints what the screen holds and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {
    @Test public void start() throws Exception {
        // An empty property means a plain launcher start; any other value is parsed with
        // URI_INTENT_SCHEME, and setClass then pins the result to MainActivity whatever component
        // it named.
        String given = System.getProperty("start.intent", "");
        Intent intent = given.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : Intent.parseUri(given, Intent.URI_INTENT_SCHEME);
        MainActivity activity = Site.launch(intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        // A second of main-looper time lets work posted with a delay during start run before the
        // screen is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View window = activity.getWindow().getDecorView();
        System.out.println("started:  " + intent.toUri(0));
        System.out.println("web view: " + shadowOf(activity.web).getLastLoadedUrl());
        System.out.println("error panel: " + (retry(window).isShown() ? "shown" : "hidden"));
        StringBuilder bar = new StringBuilder();
        describe(window, bar);
        System.out.print(bar);
        // Draws the decor view into an ARGB bitmap of the view's own size and writes it as a
        // full-quality PNG; the path is made absolute, so the printed line shows where it went
        // relative to the working directory.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen:   " + png);
        Site.close();
    }

    private static View retry(View view) {
        // Returns the first TextView whose text equals the retry label in a depth-first walk, or
        // null when the tree has none.
        if (view instanceof TextView && "다시 시도".contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = retry(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        // ImageButtons, which are not TextViews, print their content description and a disabled
        // mark, and TextViews print only when they hold text.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ImageButton) out.append("button:   ").append(view.getContentDescription())
            .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("text:     ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
}
