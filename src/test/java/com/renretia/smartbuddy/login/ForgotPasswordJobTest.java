/*
 * Covers two ways into the new-password screen. The first is forgot-password: enter the email,
 * then type the four-box code read back from the backend. The second is a login that the backend
 * flags as needing a reset. Both tests end in setNewPassword, which submits a new password and
 * dismisses the success dialog. It then checks that the login screen is back and proves the new
 * password works by logging in through the driver directly.
 */
package com.renretia.smartbuddy.login;

import static com.renretia.smartbuddy.AppDriver.screen;
import static com.renretia.smartbuddy.AppDriver.tap;
import static com.renretia.smartbuddy.AppDriver.type;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: the emailed code, or a login that must reset it, opens the screen that sets a new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobTest {

    @Test
    public void theEmailedCodeLetsTheUserSetANewPassword() {
        try (AppDriver app = new AppDriver()) {
            app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
            Activity login = AppDriver.launch(LogInActivity.class, null);

            AppDriver.click(login, R.id.btn_forgot);
            View forgot = screen(login, "ForgotPasswordFragment");
            type(forgot, R.id.et_email, "parent1@example.com");
            tap(forgot, R.id.btn_send);

            View verify = screen(login, "VerifyEmailFragment");
            // The code comes from the backend's record of what it sent, so the test never depends
            // on a fixed code value.
            String code = app.backend.lastCodeSentTo("parent1@example.com");
            int[] boxes = {R.id.et_code1, R.id.et_code2, R.id.et_code3, R.id.et_code4};
            // Each of the four boxes takes one character of the code, in order; a code shorter
            // than four characters would throw in substring.
            for (int i = 0; i < 4; i++) {
                type(verify, boxes[i], code.substring(i, i + 1));
            }
            tap(verify, R.id.btn_confirm);
            setNewPassword(app, login);
        }
    }

    /** Status 5067 at login (the password must be reset): the dialog leads to the new-password screen. */
    @Test
    public void aPasswordThatMustBeResetIsSetAnewFromTheLogin() {
        try (AppDriver app = new AppDriver()) {
            app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
            // requirePasswordReset changes the login result, not the password, so the seeded
            // password is still the one typed.
            app.backend.requirePasswordReset("parent1");
            Activity login = AppDriver.launch(LogInActivity.class, null);
            type(login, R.id.edt_username, "parent1");
            type(login, R.id.edt_password, "Secret#123");
            AppDriver.click(login, R.id.btn_login);

            String asked = login.getString(R.string.expired_password);
            AppDriver.waitFor("the expired-password message", () -> AppDriver.dialogTexts(login).contains(asked));
            // In this flow the dialog's neutral button leads on, while the expired-password flow
            // in the hub uses btn_positive.
            AppDriver.click(AppDriver.dialog(login, "MessageDialog"), R.id.btn_neutral);
            setNewPassword(app, login);
        }
    }

    /**
     * Shared tail of both tests; it expects the login activity to be showing
     * SubmitNewPasswordFragment already.
     */
    private static void setNewPassword(AppDriver app, Activity login) {
        View submit = screen(login, "SubmitNewPasswordFragment");
        type(submit, R.id.edt_new_password, "Fresh#4567");
        // Both fields get the same value so the confirmation matches.
        type(submit, R.id.edt_confirm_password, "Fresh#4567");
        tap(submit, R.id.btnSubmit);

        String done = login.getString(R.string.force_change_password_success);
        AppDriver.waitFor("the success message", () -> AppDriver.dialogTexts(login).contains(done));
        AppDriver.click(AppDriver.dialog(login, "MessageDialog"), R.id.btn_neutral);
        AppDriver.screen(login, "LogInFragment2"); // back on the login screen (its tag on every API level)
        // Logs in outside the UI; a non-empty session string means the backend accepted the new
        // password.
        assertTrue(app.logIn("parent1", "Fresh#4567").length() > 0);
    }
}
