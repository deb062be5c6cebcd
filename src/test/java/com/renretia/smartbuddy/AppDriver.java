package com.renretia.smartbuddy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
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

    private static final List<org.robolectric.android.controller.ActivityController<?>> LAUNCHED = new ArrayList<>();
    public final Backend backend = Backend.start();
    private int parentId;

    public AppDriver() {
        System.setProperty("api.base.url", backend.baseUrl());
        System.setProperty("store.base.url", backend.baseUrl());
    }

    /** Ends the test: the activities it launched close (their screens let go of the watch), then the backend stops. */
    @Override
    public void close() {
        for (int i = LAUNCHED.size() - 1; i >= 0; i--) {
            LAUNCHED.get(i).pause().stop().destroy();
        }
        LAUNCHED.clear();
        System.clearProperty("api.base.url");
        System.clearProperty("store.base.url");
        backend.stop();
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        LAUNCHED.add(controller);
        return controller.get();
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

    /** Taps a view of one screen after a person's pause (the screens drop taps within 1-2 s of the last one). */
    public static void tap(View screen, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, id);
    }

    public static void click(View screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen added under this tag over Home's dashboard shows, and returns its view. */
    public static View homeScreen(Activity main, String tag) {
        final android.app.Fragment[] shown = new android.app.Fragment[1];
        waitFor(tag + " to show", () -> {
            android.app.Fragment home = main.getFragmentManager().findFragmentById(com.nets.smartbuddy.R.id.main_container)
                    .getChildFragmentManager().findFragmentByTag("Home");
            shown[0] = home == null ? null : home.getChildFragmentManager().findFragmentByTag(tag);
            return shown[0] != null && shown[0].isVisible();
        });
        return shown[0].getView();
    }

    /** A finger's tap on the view: down, then up (some screens act on the touch, not the click). */
    public static void touch(View view) {
        dispatchTouch(view, android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP);
    }

    /**
     * A finger's press on a view that takes no clicks and whose touch listener passes the touch on:
     * Android hands such a view the press alone.
     */
    public static void press(View view) {
        dispatchTouch(view, android.view.MotionEvent.ACTION_DOWN);
    }

    private static void dispatchTouch(View view, int... actions) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : actions) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a ProgressDialog (the screens' "Loading..." spinner) is showing. */
    public static boolean loadingShows() {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing());
    }

    /** The screen's arguments as they come back from a parcel, as when its state is saved and restored. */
    public static Bundle parcelled(Bundle arguments) {
        Parcel parcel = Parcel.obtain();
        arguments.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel.readBundle(AppDriver.class.getClassLoader());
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

    /** Logs the account in, keeps the session as the login screen does and opens the hub (MainActivity). */
    public Activity openHub(int userId, String username, String password) {
        com.renretia.smartbuddy.utils.PrefsStore prefs = com.renretia.smartbuddy.utils.PrefsStore
                .getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.setXToken(logIn(username, password));
        prefs.setUserId(userId);
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        Activity main = launch(com.renretia.smartbuddy.activity.MainActivity.class, null);
        // The hub's start-up load holds the screen behind its spinner, as it does for a user, and what it
        // brings (the feed count, say) would overwrite what a step taken meanwhile changed.
        waitFor("the hub's start-up load", () -> !loadingShows());
        return main;
    }

    /** Taps the Home dashboard tile of this item type (1 spending, 2 savings, 3 goals, 4 stamps, 5 watch, 6 allowance). */
    public static void tapHomeTile(Activity main, int type) {
        tapHomeTile(main, type, true);
    }

    /** Taps the tile once it shows active (or, with active false, inactive: the watch tile of a child without one). */
    public static void tapHomeTile(Activity main, int type, boolean active) {
        android.support.v7.widget.RecyclerView[] list = new android.support.v7.widget.RecyclerView[1];
        View[] tile = new View[1];
        waitFor("home tile " + type, () -> {
            android.app.Fragment home = main.getFragmentManager().findFragmentById(com.nets.smartbuddy.R.id.main_container)
                    .getChildFragmentManager().findFragmentByTag("Home");
            if (home == null || home.getView() == null  // the tiles take taps once the header names the child
                    || ((TextView) home.getView().findViewById(com.nets.smartbuddy.R.id.txt_name)).length() == 0) {
                return false;
            }
            list[0] = home.getView().findViewById(com.nets.smartbuddy.R.id.list_item);
            tile[0] = null;
            for (int i = 0; list[0] != null && i < list[0].getChildCount(); i++) {
                android.support.v7.widget.RecyclerView.ViewHolder h = list[0].getChildViewHolder(list[0].getChildAt(i));
                com.renretia.smartbuddy.adapter.HomeAdapter a = (com.renretia.smartbuddy.adapter.HomeAdapter) list[0].getAdapter();
                if (a.getItemId(h.getAdapterPosition()) == type && a.getItem(h.getAdapterPosition()).isActive() == active) {
                    tile[0] = list[0].getChildAt(i);
                }
            }
            return tile[0] != null;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tile[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * parent1 (password Secret#123) with one child, Alice (130 cm, 28.5 kg), who wears this watch:
     * its model is one the backend lists with every feature, and it is registered as the set-up
     * registers it. Returns the child's id; {@link #openHub()} opens parent1's hub.
     */
    public int seedChildWithWatch(String model, String address, String name, String firmware) {
        return seedChildWithWatch(model, "Nordic", address, name, firmware);
    }

    /** The same for this watch, registered with what it reports (model, address, BLE name, firmware). */
    public int seedChildWithWatch(watch.Watch watch) {
        return seedChildWithWatch(watch.model, watch.address, watch.name, watch.firmware());
    }

    /** The same with the model's chip ("Nordic" or "PhY6202"), which picks how the app updates its firmware. */
    public int seedChildWithWatch(String model, String mcuModel, String address, String name, String firmware) {
        backend.addWatchModel(model, mcuModel, "OTA_" + model, "steps", "hr", "alarm", "sedentary", "raise-to-wake");
        parentId = backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int childId = backend.seedChild("parent1", "Alice");
        backend.seedHealthProfile(childId, 130, 28.5f);
        registerWatch(logIn("parent1", "Secret#123"), childId, address, name, firmware, model);
        return childId;
    }

    public Activity openHub() {
        return openHub(parentId, "parent1", "Secret#123");
    }

    /**
     * Registers the watch for the child as the watch set-up does when it ends (syncWatchData
     * through the app's API client: address, BLE name, firmware version, model).
     */
    private void registerWatch(String token, int childId, String address, String name, String firmware, String model) {
        com.renretia.smartbuddy.model.child.watch.WearableDevice wearable =
                new com.renretia.smartbuddy.model.child.watch.WearableDevice(address, name, 0, firmware, model);
        com.renretia.smartbuddy.service.ApiClientFactory.createService(com.renretia.smartbuddy.service.SmartBuddyApi.class)
                .syncWatchData(token, childId, new com.renretia.smartbuddy.model.child.watch.SyncBatch(wearable, new ArrayList<>(), 1))
                .blockingFirst();
    }

    /**
     * Adds a child with a SmartBuddy card (pending confirmation) through the app's API client, as
     * the add-child form sends it (card number RSA-encrypted); returns the child's id.
     */
    public int addChildWithCard(String token, String parentUsername, String childName, String cardNumber) {
        com.renretia.smartbuddy.model.RsaPublicKey key = com.renretia.smartbuddy.service.ApiClientFactory
                .createService(com.renretia.smartbuddy.service.SmartBuddyApi2.class)
                .getPublicKey(new com.renretia.smartbuddy.model.user.ActivateRequest(parentUsername)).blockingFirst().body();
        com.renretia.smartbuddy.model.ChildInformationRequest request =
                new com.renretia.smartbuddy.model.ChildInformationRequest(childName, "2015/01/01", "1", "P1", null);
        com.renretia.smartbuddy.model.ChildCardInfo card = new com.renretia.smartbuddy.model.ChildCardInfo("SBCard");
        card.setDisplayNumber(com.renretia.smartbuddy.utils.CommonUtils.rsaEncrypt(key.getModulus(), key.getExponent(), cardNumber));
        request.applyCardInfo(card);
        return com.renretia.smartbuddy.service.ApiClientFactory.createService(com.renretia.smartbuddy.service.SmartBuddyApi.class)
                .addChild(token, request).blockingFirst().body().getChildId();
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

    /** The texts of every dialog fragment shown at any depth (the activity's and nested fragment managers). */
    public static List<String> nestedDialogTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectDialogs(activity.getFragmentManager(), texts);
        return texts;
    }

    /** Waits for a dialog (at any depth) showing this text, then taps its button with this id. */
    public static void answerDialog(Activity activity, String text, int button) {
        final View[] found = new View[1];
        try {
            waitFor("a dialog saying " + text, () -> (found[0] = dialogButton(activity.getFragmentManager(), text, button)) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + nestedDialogTexts(activity));
        }
        found[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogButton(android.app.FragmentManager fm, String text, int button) {
        for (android.app.Fragment f : fm.getFragments()) {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() != null
                    && ((android.app.DialogFragment) f).getDialog().isShowing()) {
                View root = ((android.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                ArrayList<View> withText = new ArrayList<>();
                root.findViewsWithText(withText, text, View.FIND_VIEWS_WITH_TEXT);
                if (!withText.isEmpty() && root.findViewById(button) != null) {
                    return root.findViewById(button);
                }
            }
            View inner = f.isAdded() ? dialogButton(f.getChildFragmentManager(), text, button) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void collectDialogs(android.app.FragmentManager fm, List<String> texts) {
        for (android.app.Fragment f : fm.getFragments()) {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() != null
                    && ((android.app.DialogFragment) f).getDialog().isShowing()) {
                collect(((android.app.DialogFragment) f).getDialog().getWindow().getDecorView(), texts);
            }
            if (f.isAdded()) {
                collectDialogs(f.getChildFragmentManager(), texts);
            }
        }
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
