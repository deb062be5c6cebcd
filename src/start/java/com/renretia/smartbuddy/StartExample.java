/*
 * Runs the app from cold start to its first screen after the splash in a Robolectric test and
 * records what appears. start brings up the backend, points both base-URL system properties at it,
 * builds SplashActivity, then steps the main looper until the splash starts another activity,
 * which it builds from the started intent. show prints class and fragment names with every visible
 * text, walking the view tree through texts, and save draws the final window into a PNG; the
 * backend stops in the finally block even when a step throws.
 */
package com.renretia.smartbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renretia.smartbuddy.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start example: starts the backend stand-in, points the app at it, launches SplashActivity
 * as Android would (MyApplication first), lets the splash run, then prints the screen that shows
 * and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        System.setProperty("api.base.url", backend.baseUrl());
        System.setProperty("store.base.url", backend.baseUrl());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(splash);
            Activity screen = splash;
            // At most 50 rounds of 100 ms, about 5 s; the loop ends early once a started intent
            // has become a new screen, and if the splash starts nothing, the splash itself is
            // shown and saved.
            for (int i = 0; i < 50 && screen == splash; i++) {
                // The real sleep gives work off the main thread time to run, while idleFor
                // advances the looper's clock so delayed posts come due.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(splash).getNextStartedActivity();
                if (next != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
            }
            // Runs whatever the new screen posted during setup before its texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            show(screen);
            save(screen, new File("target/start-screen.png"));
        } finally {
            backend.stop();
        }
    }

    private static void show(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName());
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            out.append(" / ").append(fragment.getClass().getSimpleName());
        }
        System.out.println(out);
        texts(activity.getWindow().getDecorView(), "  ");
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Only dialog fragments whose dialog exists and is showing are printed, one indent
            // level deeper than the window's texts.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                System.out.println("  Dialog " + fragment.getClass().getSimpleName() + ":");
                texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), "    ");
            }
        }
    }

    private static void texts(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so blank inputs still show what they ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + text.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the configured qualifiers give 360 by
        // 640 dp at xhdpi's 2x density, 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already; for PNG the quality
        // argument has no effect.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
