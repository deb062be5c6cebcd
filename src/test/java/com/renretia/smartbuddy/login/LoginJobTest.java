/*
 * Checks password login from LogInActivity against a seeded backend account. setUp seeds the
 * account, launches the login screen and asserts that it hosts LogInFragment; tearDown closes the
 * driver. logIn fills the fixed username and the given password, then presses the button. One test
 * expects MainActivity with the hub and a stored token. The other expects the error dialog, no
 * started activity and an empty token.
 */
package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in with username and password on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver and backend.
     */
    private final AppDriver app = new AppDriver();
    private Activity login;

    @Before
    public void setUp() {
        app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        login = AppDriver.launch(LogInActivity.class, null);
        assertTrue(login.getFragmentManager().findFragmentById(R.id.main_container) instanceof LogInFragment);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void logIn(String password) {
        AppDriver.type(login, R.id.edt_username, "parent1");
        AppDriver.type(login, R.id.edt_password, password);
        AppDriver.click(login, R.id.btn_login);
    }

    @Test
    public void theRightPasswordOpensTheHub() {
        logIn("Secret#123");

        Activity main = AppDriver.next(login);

        assertTrue(main instanceof MainActivity);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment);
        // A non-empty X token in PrefsStore shows that the session was saved, not just that the
        // screen changed.
        assertTrue(PrefsStore.getInstance(main).getXToken().length() > 0);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() {
        logIn("Wrong#1234");

        String shown = login.getString(R.string.error_code_user_password_incorrect);
        AppDriver.waitFor("the error dialog", () -> AppDriver.dialogTexts(login).contains(shown));
        // No next started activity means the login screen stayed in front.
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a failed login the stored token remains the empty string.
        assertEquals("", PrefsStore.getInstance(login).getXToken());
    }
}
