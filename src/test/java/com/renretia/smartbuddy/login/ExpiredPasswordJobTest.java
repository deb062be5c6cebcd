/*
 * Drives the login screen end to end against the AppDriver's backend. It seeds an account and
 * marks its password expired, then logs in through the typed fields. It answers the
 * expired-password dialog and checks that the hub activity opens on the change-password screen;
 * the try-with-resources closes the driver after the run.
 */
package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login whose password has expired asks to change it, and "Change" opens that screen in the hub. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPasswordJobTest {

    @Test
    public void changeOpensTheChangePasswordScreenInTheHub() {
        try (AppDriver app = new AppDriver()) {
            app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
            // The expiry flag is set before launch and login, because it is the answer to the
            // login call that raises the question.
            app.backend.setPasswordExpired("parent1", true);
            Activity login = AppDriver.launch(LogInActivity.class, null);
            AppDriver.type(login, R.id.edt_username, "parent1");
            AppDriver.type(login, R.id.edt_password, "Secret#123");
            AppDriver.click(login, R.id.btn_login);

            String asked = login.getString(R.string.expired_password);
            // The expected text comes from the app's own string resource, so the wait follows any
            // change to that wording.
            AppDriver.waitFor("the expired-password question", () -> AppDriver.dialogTexts(login).contains(asked));
            // btn_positive is the dialog's "Change" choice; the activity it starts is then read
            // from the login screen.
            AppDriver.click(AppDriver.dialog(login, MessageDialog.class.getSimpleName()), R.id.btn_positive);

            Activity main = AppDriver.next(login);
            assertTrue(main instanceof MainActivity);
            // The change-password screen is looked up in the hub by its simple class name, the tag
            // it is shown under.
            AppDriver.screen(main, ChangePasswordFragment.class.getSimpleName());
        }
    }
}
