package com.renretia.smartbuddy.login;

import static com.renretia.smartbuddy.AppDriver.click;
import static com.renretia.smartbuddy.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.signup.RegisterJobTest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enter the emailed code after registering; the account is activated and the app logs in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    @Test
    public void activatesWithTheEmailedCodeAndLogsIn() {
        // Try-with-resources closes the driver when the test ends, whether it passes or fails.
        try (AppDriver app = new AppDriver()) {
            Activity login = AppDriver.launch(LogInActivity.class, null);
            View activation = RegisterJobTest.register(login, "newparent", "new.parent@mail.example", "Secret#123");
            // The code comes straight from the backend. The loop takes one character per box, so
            // it must be at least four characters long, or substring throws.
            String code = app.backend.activationCodeOf("newparent");
            int[] boxes = {R.id.et_code1, R.id.et_code2, R.id.et_code3, R.id.et_code4};
            for (int i = 0; i < 4; i++) {
                type(activation, boxes[i], code.substring(i, i + 1));
            }
            click(activation, R.id.btn_confirm);
            // The dialog's neutral button is pressed before the next activity is expected.
            click(AppDriver.dialog(login, "MessageDialog"), R.id.btn_neutral);
            Activity main = AppDriver.next(login);
            assertEquals(MainActivity.class, main.getClass());
            // The login succeeded, so no "cannot log in" error shows over the login screen.
            assertEquals(Collections.emptyList(), AppDriver.nestedDialogTexts(login));
            // The hub loads the new account: Home offers to add a card, and no load error shows.
            AppDriver.waitFor("Home for the new account", () -> AppDriver.texts(main).contains("Activate SmartBuddy card"));
            assertEquals(Collections.emptyList(), AppDriver.nestedDialogTexts(main));
            // Activation uses up the code: afterwards the backend holds none for the account.
            assertNull(app.backend.activationCodeOf("newparent"));
        }
    }
}
