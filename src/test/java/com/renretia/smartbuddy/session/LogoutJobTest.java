/*
 * Logs in by writing a token, the user id and an hour-ahead expiry into PrefsStore, opens the hub
 * and waits for its profile. It then switches the bottom bar to index 4 and waits for the Settings
 * fragment. Tapping log out and then the dialog's positive button must start LogInActivity and
 * empty the stored token and expiry. The old token must also stop extending on the server.
 */
package com.renretia.smartbuddy.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childaccess.SettingsFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging out from the Settings tab of the hub. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void logOutClearsTheSessionAndShowsLogin() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        String token = app.logIn("parent1", "Secret#123");
        prefs.setXToken(token);
        prefs.setUserId(userId);
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        Activity main = AppDriver.launch(MainActivity.class, null);
        // The hub is the fragment in main_container; Settings and the confirm dialog live in its
        // child fragment manager.
        Fragment hub = main.getFragmentManager().findFragmentById(R.id.main_container);
        // A person taps once the hub has loaded the account (its progress dialog blocks taps until then).
        AppDriver.waitFor("the profile", () -> ((ChildHubFragment) hub).getUserProfile() != null);

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        AppDriver.waitFor("the Settings tab", () -> hub.getChildFragmentManager().findFragmentByTag("Settings") instanceof SettingsFragment);
        AppDriver.click(main, R.id.ll_log_out);
        // The dialog is looked up right after the click, so the log-out tap must show it at once.
        DialogFragment confirm = (DialogFragment) hub.getChildFragmentManager().findFragmentByTag("MessageDialog");
        confirm.getDialog().findViewById(R.id.btn_positive).performClick();

        assertTrue(AppDriver.next(main) instanceof LogInActivity);
        // The cleared values are the empty string and 0, not null.
        assertEquals("", prefs.getXToken());
        assertEquals(0L, prefs.getXTokenExpiryTime());
        SmartBuddyApi2 api = ApiClientFactory.createService(SmartBuddyApi2.class);
        // Polling lets the server side of the logout finish after the screen change; the old token
        // must then fail to extend with errorCode "2003".
        AppDriver.waitFor("the server to end the session", () ->
                "2003".equals(api.extendToken(token).blockingFirst().headers().get("errorCode")));
    }
}
