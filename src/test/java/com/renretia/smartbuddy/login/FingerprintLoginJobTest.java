/*
 * Tests fingerprint login through Settings with a simulated sensor and key store. setUp installs a
 * key store provider and makes the phone report a secure lock screen, one enrolled finger and the
 * permission; tearDown removes the provider and closes the driver. enableInSettingsThenLogOut
 * confirms the password, touches the sensor in the setup dialog and logs out, leaving the login
 * screen with its fingerprint prompt. touch() then reports a recognised or failed finger to
 * whichever prompt a fragment manager shows. One test logs in by touch, including after a password
 * change; the other raises a sensor lockout and stops the login screen before the prompt's delayed
 * close runs.
 */
package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.security.Security;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import keystore.AndroidKeyStoreProvider;

/** Enabling fingerprint login in Settings and logging in with a touch. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginJobTest {

    private final AppDriver app = new AppDriver();
    /**
     * The Robolectric application, whose system services the shadows in setUp configure.
     */
    private final Application phone = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the fingerprint manager, set in setUp and used by touch() to report success or
     * failure.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        // The phone's part: its key store, a secure lock screen, an enrolled finger and the permission.
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(phone.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Robolectric's shadow of the system fingerprint manager, set to report hardware present
        // and one enrolled fingerprint.
        sensor = Shadow.extract(phone.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(phone).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @After
    public void tearDown() {
        // Security.addProvider adds nothing and returns -1 when a provider of that name is already
        // installed, so removing it by name lets each test's setUp install a new one.
        Security.removeProvider("AndroidKeyStore");
        app.close();
    }

    /** Opens the Settings tab of a logged-in hub; returns the Settings fragment. */
    private static Fragment settings(Activity main) {
        ChildHubFragment hub = (ChildHubFragment) main.getFragmentManager().findFragmentById(R.id.main_container);
        // Settings is opened only after the profile has loaded; tab 4 is Settings.
        AppDriver.waitFor("the profile", () -> hub.getUserProfile() != null);
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        AppDriver.waitFor("the Settings tab", () -> hub.getChildFragmentManager().findFragmentByTag("Settings") != null);
        return hub.getChildFragmentManager().findFragmentByTag("Settings");
    }

    /** Waits for the dialog this fragment manager shows under this tag; returns its window's view. */
    private static View dialog(FragmentManager fm, String tag) {
        // Waits for the tagged fragment and for its dialog to be showing; the window's decor view
        // is returned so that views inside the dialog can be found.
        AppDriver.waitFor("dialog " + tag, () -> fm.findFragmentByTag(tag) != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing());
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Waits for the app's fingerprint prompt shown by this fragment manager, then touches the sensor. */
    private TextView touch(FragmentManager fm, boolean recognised) {
        View prompt = dialog(fm, "FingerprintDialog");
        // Success or failure is delivered to the callback the app registered, and idle() runs the
        // app's response before the status view is read.
        if (recognised) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return prompt.findViewById(R.id.fingerprint_status);
    }

    private Activity logInWithATouch(Activity login) {
        touch(login.getFragmentManager(), true);
        // AppDriver.next returns the activity the login screen started, which must be MainActivity
        // hosting the hub.
        Activity main = AppDriver.next(login);
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment);
        return main;
    }

    /** parent1 turns fingerprint login on in Settings with a touch, then logs out; returns the login screen. */
    private Activity enableInSettingsThenLogOut() {
        Activity main = app.openHub(app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123"), "parent1", "Secret#123");
        Fragment settings = settings(main);
        AppDriver.click(main, R.id.sw_fingerprint);
        // The setup dialog is shown through the Settings fragment's manager, and after the
        // password the fingerprint prompt appears under the same manager.
        View setup = dialog(settings.getFragmentManager(), "FingerprintSetupDialog");
        AppDriver.type(setup, R.id.et_password, "Secret#123");
        AppDriver.click(setup, R.id.btn_confirm);
        touch(settings.getFragmentManager(), true);
        // Closes the enabled confirmation, then logs out through the confirm dialog's positive
        // button.
        AppDriver.answerDialog(main, main.getString(R.string.fingerprint_has_enabled), R.id.btn_neutral);
        AppDriver.click(main, R.id.ll_log_out);
        dialog(settings.getFragmentManager(), "MessageDialog").findViewById(R.id.btn_positive).performClick();
        return AppDriver.next(main);
    }

    @Test
    public void enableInSettingsThenLogInWithATouch() {
        Activity login = enableInSettingsThenLogOut();
        // A failed touch shows the not-recognised text, starts no activity and leaves the stored
        // token empty, so no login has taken place.
        TextView status = touch(login.getFragmentManager(), false);
        assertEquals(login.getString(R.string.fingerprint_not_recognized), status.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", PrefsStore.getInstance(login).getXToken());
        Activity hub = logInWithATouch(login);

        // A password change re-encrypts the kept password with a touch; the next touch sends the new one.
        Fragment pane = settings(hub);
        AppDriver.click(hub, R.id.ll_user_account);
        AppDriver.click(hub, R.id.btn_change_password);
        // The change-password form is a child of the Settings fragment, so its later prompt is
        // found through pane's child manager.
        View form = pane.getChildFragmentManager().findFragmentByTag("ChangePasswordFragment").getView();
        AppDriver.type(form, R.id.edt_current_password, "Secret#123");
        AppDriver.type(form, R.id.edt_new_password, "Better#456");
        AppDriver.type(form, R.id.edt_confirm_password, "Better#456");
        AppDriver.click(form, R.id.btn_change_password);
        AppDriver.answerDialog(hub, hub.getString(R.string.change_password_success), R.id.btn_neutral);
        // The touch answers the prompt raised by the password change under that manager, and the
        // password screen closes only after it.
        touch(pane.getChildFragmentManager(), true);
        AppDriver.waitFor("the password screen to close", () ->
                pane.getChildFragmentManager().findFragmentByTag("ChangePasswordFragment") == null);
        // A freshly launched login screen must log in with a touch, which relies on the kept
        // password being the new one.
        logInWithATouch(AppDriver.launch(LogInActivity.class, null));
    }

    /** A sensor error closes the prompt a moment later, also when the user has left the app by then. */
    @Test
    public void aSensorErrorClosesThePromptAfterTheUserLeft() {
        Activity login = enableInSettingsThenLogOut();
        // The prompt must be showing before the error is sent.
        dialog(login.getFragmentManager(), "FingerprintDialog");
        // pendingCallback is the shadow's static field holding the callback the app passed to
        // authenticate; calling it with a lockout error acts as the sensor giving up.
        ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class, "pendingCallback")
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts. Try again later.");
        // The user leaves the app: the screen stops and its state is saved.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(login), "controller").pause().stop().saveInstanceState(new Bundle());
        // The shadow activity's own controller is driven, so the same instance pauses, stops and
        // saves its state. After onSaveInstanceState a plain fragment commit throws
        // IllegalStateException, and that is the state the delayed close meets when these 3 s let
        // it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The prompt fragment must be gone from the login screen's manager.
        assertNull(login.getFragmentManager().findFragmentByTag("FingerprintDialog"));
    }
}
