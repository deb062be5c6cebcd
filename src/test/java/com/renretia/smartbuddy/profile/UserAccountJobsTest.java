/*
 * Drives the parent's account screen in the hub. openAccount logs in a seeded account, waits for
 * the hub profile, switches the bottom navigation to the Settings tab and opens the account
 * screen. Screens and dialogs in that tab are child fragments of the "Settings" fragment;
 * settingsScreen and settingsDialog find them by tag and wait until they are visible or showing.
 * Tests change the password, change or set the email with a code read from the backend, edit the
 * username and delete the account. Each test ends by logging in through the driver to confirm the
 * backend state.
 */
package com.renretia.smartbuddy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.childaccess.SettingsFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parent's own account screen (Settings tab, then "user account"). */
@RunWith(RobolectricTestRunner.class)
public class UserAccountJobsTest {

    /**
     * Created with each test instance and closed in tearDown, so every test starts from a fresh
     * backend.
     */
    private final AppDriver app = new AppDriver();
    /**
     * main and hub are filled by openAccount; settings() reads hub, so the Settings helpers work
     * only after openAccount has run.
     */
    private Activity main;
    private ChildHubFragment hub;

    @After
    public void tearDown() {
        app.close();
    }

    /** Logs parent1 in, opens the Settings tab and the account screen; returns its view. */
    private View openAccount() {
        main = app.openHub(app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123"), "parent1", "Secret#123");
        hub = (ChildHubFragment) main.getFragmentManager().findFragmentById(R.id.main_container);
        // Waits until the hub has loaded the user profile before switching tabs; the account
        // screen later shows the loaded username and email.
        AppDriver.waitFor("the profile", () -> hub.getUserProfile() != null);
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        // Item index 4 is expected to be the tab whose fragment appears under the tag "Settings";
        // this wait confirms it before the account row is clicked.
        AppDriver.waitFor("the Settings tab", () -> settings() instanceof SettingsFragment);
        AppDriver.click(main, R.id.ll_user_account);
        return settingsScreen("UserAccountFragment");
    }

    private Fragment settings() {
        // The Settings tab lives in the hub's child fragment manager under the tag "Settings";
        // before that tab is opened this returns null.
        return hub.getChildFragmentManager().findFragmentByTag("Settings");
    }

    /** Waits for a screen added under this tag in the Settings pane and returns its view. */
    private View settingsScreen(String tag) {
        // Checks that the fragment exists before asking isVisible, because it may not be added
        // yet; the lookup runs again on each poll.
        AppDriver.waitFor(tag + " to show", () -> settings().getChildFragmentManager().findFragmentByTag(tag) != null
                && settings().getChildFragmentManager().findFragmentByTag(tag).isVisible());
        return settings().getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits for a dialog shown under this tag in the Settings pane; returns its window's view. */
    private View settingsDialog(String tag) {
        // A DialogFragment has a dialog only once it is created, and isShowing confirms it is on
        // screen before its fields are typed into.
        AppDriver.waitFor("dialog " + tag, () -> {
            DialogFragment d = (DialogFragment) settings().getChildFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        // Dialog views sit in the dialog's own window, not in the activity's view tree, so the
        // window's decor view is returned.
        return ((DialogFragment) settings().getChildFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static void typeCode(View screen, String code) {
        // Types one character of the code into each of the four boxes, in order; the code must
        // have at least four characters.
        int[] boxes = {R.id.et_code1, R.id.et_code2, R.id.et_code3, R.id.et_code4};
        for (int i = 0; i < 4; i++) {
            AppDriver.type(screen, boxes[i], code.substring(i, i + 1));
        }
    }

    @Test
    public void j9_changeThePassword() {
        View account = openAccount();
        AppDriver.click(account, R.id.btn_change_password);
        View form = settingsScreen("ChangePasswordFragment");
        AppDriver.type(form, R.id.edt_current_password, "Secret#123");
        AppDriver.type(form, R.id.edt_new_password, "Better#456");
        AppDriver.type(form, R.id.edt_confirm_password, "Better#456");
        AppDriver.click(form, R.id.btn_change_password);

        // Matches the success dialog by its resource string and presses its neutral button.
        AppDriver.answerDialog(main, main.getString(R.string.change_password_success), R.id.btn_neutral);
        // Once the change-password fragment is removed from the Settings pane, the app is back on
        // the account screen.
        AppDriver.waitFor("the account screen again", () -> settings().getChildFragmentManager().findFragmentByTag("ChangePasswordFragment") == null);
        // A non-empty session with the new password proves the backend stored it.
        assertTrue(app.logIn("parent1", "Better#456").length() > 0);
    }

    @Test
    public void j10_changeTheEmailAndVerifyIt() {
        View account = openAccount();
        AppDriver.click(account, R.id.btn_set_email);
        View form = settingsDialog("EmailChangeDialog");
        AppDriver.type(form, R.id.et_email, "new.mail@example.com");
        AppDriver.type(form, R.id.et_re_email, "new.mail@example.com");
        AppDriver.click(form, R.id.btn_submit);
        // The email change asks for the current password before any code is sent.
        View password = settingsDialog("PasswordVerificationDialog");
        AppDriver.type(password, R.id.et_password, "Secret#123");
        AppDriver.click(password, R.id.btn_confirm);

        // Unlike the other screens here, the code screen is found on main and not in the Settings
        // pane.
        View code = AppDriver.screen(main, "UserActivationFragment");
        typeCode(code, app.backend.lastCodeSentTo("new.mail@example.com"));
        AppDriver.click(code, R.id.btn_confirm);
        AppDriver.answerDialog(main, main.getString(R.string.verify_success), R.id.btn_neutral);

        // The wait checks the activity's fragment manager, where the code screen was added.
        AppDriver.waitFor("the code screen to close", () -> main.getFragmentManager().findFragmentByTag("UserActivationFragment") == null);
        // The account view kept from openAccount is still in use, so this waits for that same
        // screen to show the new email.
        AppDriver.waitFor("the new email on the account screen", () ->
                ((TextView) account.findViewById(R.id.btn_set_email)).getText().toString().equals("new.mail@example.com"));
        // Logging in with the new email as the username shows the backend accepts it as a login
        // name.
        assertTrue(app.logIn("new.mail@example.com", "Secret#123").length() > 0);
    }

    /** The other verify screen (tag 301): an account without email is asked for one when the hub opens. */
    @Test
    public void j10_setAMissingEmailFromTheHubPrompt() {
        // The seeded account has a null email, so the hub raises EmailChangeDialog at activity
        // level by itself, with no password step.
        main = app.openHub(app.backend.seedAccount("parent1", null, "Secret#123"), "parent1", "Secret#123");
        View form = AppDriver.dialog(main, "EmailChangeDialog");
        AppDriver.type(form, R.id.et_email, "p1@example.com");
        AppDriver.type(form, R.id.et_re_email, "p1@example.com");
        AppDriver.click(form, R.id.btn_submit);

        View code = AppDriver.screen(main, "UserActivationFragment");
        typeCode(code, app.backend.lastCodeSentTo("p1@example.com"));
        AppDriver.click(code, R.id.btn_confirm);
        AppDriver.answerDialog(main, main.getString(R.string.verify_success), R.id.btn_neutral);

        AppDriver.waitFor("the code screen to close", () -> main.getFragmentManager().findFragmentByTag("UserActivationFragment") == null);
        assertTrue(app.logIn("p1@example.com", "Secret#123").length() > 0);
    }

    @Test
    public void j11_viewAccountAndEditTheUsername() {
        View account = openAccount();
        EditText name = account.findViewById(R.id.et_username);
        assertEquals("parent1", name.getText().toString());
        assertEquals("parent1@example.com", ((TextView) account.findViewById(R.id.btn_set_email)).getText().toString());
        // The username field starts read-only; btn_edit switches it to editable and a second press
        // saves.
        assertFalse(name.isEnabled());

        AppDriver.click(account, R.id.btn_edit);
        assertTrue(name.isEnabled());
        name.setText("parentNew");
        // Advances the main looper's clock by two seconds so that delayed work after the text
        // change runs before the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.click(account, R.id.btn_edit);

        String done = main.getString(R.string.update_username_successful);
        // The success text is matched through nestedDialogTexts, and the test then checks that the
        // field is read-only again.
        AppDriver.waitFor("the success message", () -> AppDriver.nestedDialogTexts(main).contains(done));
        assertFalse(name.isEnabled());
        assertTrue(app.logIn("parentNew", "Secret#123").length() > 0);
    }

    @Test
    public void j12_deleteTheAccount() {
        View account = openAccount();
        AppDriver.click(account, R.id.btn_delete_sb_account);
        // DeleteAccountFragment is added under the password screen's tag.
        AppDriver.click(settingsScreen("ChangePasswordFragment"), R.id.btn_delete);
        // The deletion is confirmed with a code sent to the account's current email.
        View code = settingsScreen("UserActivationFragment");
        typeCode(code, app.backend.lastCodeSentTo("parent1@example.com"));
        AppDriver.click(code, R.id.btn_confirm);

        AppDriver.answerDialog(main, main.getString(R.string.delete_account_completed), R.id.btn_neutral);
        // Each poll pops one started activity, so earlier starts are used up until one naming
        // LogInActivity appears.
        AppDriver.waitFor("the login screen", () -> { // passes over the Settings tab's permission request
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(LogInActivity.class.getName());
        });
        // The stored token is cleared to the empty string after deletion.
        assertEquals("", PrefsStore.getInstance(main).getXToken());
        assertNull("the server still gives the deleted account a session", app.logIn("parent1", "Secret#123"));
    }
}
