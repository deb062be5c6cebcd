/*
 * Walks the sign-up flow inside LogInActivity. register taps the register button on the login
 * screen, fills the sign-up form, submits it and returns the activation screen. The test checks
 * that screen's title and that the backend holds an activation code for the new user.
 */
package com.renretia.smartbuddy.signup;

import static com.renretia.smartbuddy.AppDriver.click;
import static com.renretia.smartbuddy.AppDriver.screen;
import static com.renretia.smartbuddy.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register an account from the login screen; the activation screen follows. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    /** Fills and sends the sign-up form; returns the activation screen that follows. */
    public static View register(Activity login, String username, String email, String password) {
        // The login screen drops taps within a second of the last one (from clock 0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(screen(login, "LogInFragment2"), R.id.btn_register);
        View form = screen(login, "SignUpFragment");
        type(form, R.id.et_username, username);
        type(form, R.id.et_email, email);
        // The email goes in twice, into the email field and its repeat, and the password likewise
        // into its confirmation field.
        type(form, R.id.et_re_email, email);
        type(form, R.id.et_password, password);
        type(form, R.id.edt_confirm_password, password);
        click(form, R.id.btn_next);
        return screen(login, "UserActivationFragment");
    }

    @Test
    public void registersAndAsksForTheEmailedCode() {
        // Try-with-resources closes the driver even when an assertion fails.
        try (AppDriver app = new AppDriver()) {
            Activity login = AppDriver.launch(LogInActivity.class, null);
            View activation = register(login, "newparent", "new.parent@mail.example", "Secret#123");
            assertEquals(login.getString(R.string.verify_email), ((TextView) activation.findViewById(R.id.txt_title)).getText().toString());
            // A non-null code shows that the backend took the registration.
            assertNotNull(app.backend.activationCodeOf("newparent"));
        }
    }
}
