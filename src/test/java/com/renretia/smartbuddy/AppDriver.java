package com.renretia.smartbuddy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.Backend;

/** Drives the app as a person would, against the backend stand-in started in-process. */
public final class AppDriver implements AutoCloseable {

    public final Backend backend = Backend.start();

    public AppDriver() {
        System.setProperty("api.base.url", backend.baseUrl());
        System.setProperty("store.base.url", backend.baseUrl());
    }

    @Override
    public void close() {
        System.clearProperty("api.base.url");
        System.clearProperty("store.base.url");
        backend.stop();
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and its timers) until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the activity to start another one, and starts it as Android would. */
    public static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("an activity to start from " + from.getClass().getSimpleName(), () ->
                (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            return launch(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertNotNull("no field " + activity.getResources().getResourceEntryName(id), field);
        field.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // A person's pause before the tap: the screens drop taps within 1-2 s of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the fragment added under this tag shows, and returns its view. */
    public static View screen(Activity activity, String tag) {
        final android.app.Fragment[] shown = new android.app.Fragment[1];
        waitFor(tag + " to show", () -> (shown[0] = activity.getFragmentManager().findFragmentByTag(tag)) != null
                && shown[0].isVisible());
        return shown[0].getView();
    }

    /** Types into a field of one screen (a fragment's view or a dialog's content). */
    public static void type(View screen, int id, String text) {
        EditText field = screen.findViewById(id);
        assertNotNull("no field " + screen.getResources().getResourceEntryName(id), field);
        field.setText(text);
    }

    public static void click(View screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog fragment added under this tag to show, and returns its window's view. */
    public static View dialog(Activity activity, String tag) {
        final android.app.DialogFragment[] shown = new android.app.DialogFragment[1];
        waitFor("dialog " + tag, () -> (shown[0] = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(tag)) != null && shown[0].getDialog() != null && shown[0].getDialog().isShowing());
        return shown[0].getDialog().getWindow().getDecorView();
    }

    /** The texts shown in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Logs in through the app's own API client as LogInFragment does; returns the session token. */
    public String logIn(String username, String password) {
        com.renretia.smartbuddy.service.SmartBuddyApi2 api = com.renretia.smartbuddy.service.ApiClientFactory
                .createService(com.renretia.smartbuddy.service.SmartBuddyApi2.class);
        com.renretia.smartbuddy.model.RsaPublicKey key = api.getPublicKey(
                new com.renretia.smartbuddy.model.user.ActivateRequest(username)).blockingFirst().body();
        String secret = com.renretia.smartbuddy.utils.CommonUtils.rsaEncryptChars(
                key.getModulus(), key.getExponent(), password.toCharArray());
        return api.login(new com.renretia.smartbuddy.model.user.LoginRequest(username, secret))
                .blockingFirst().body().getToken();
    }

    /** The texts of every dialog fragment the activity shows (empty when none shows). */
    public static List<String> dialogTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() != null
                    && ((android.app.DialogFragment) f).getDialog().isShowing()) {
                collect(((android.app.DialogFragment) f).getDialog().getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
