/*
 * Runs the splash screen under Robolectric with a session token and an expiry time written
 * straight into `PrefsStore`, then checks which activity the splash starts next. The expiry is
 * compared against `now` in epoch seconds. Each test builds its own `AppDriver`, which `tearDown`
 * closes after every test.
 */
package com.renretia.smartbuddy.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.home.HomeFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen resumes a valid session and sends an expired one to login. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private final AppDriver app = new AppDriver();
    private final PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Epoch seconds, the unit the expiry setter takes; the two tests put the expiry sixty seconds
     * either side of this value.
     */
    private final long now = System.currentTimeMillis() / 1000L;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void anExpiredSessionGoesToLogin() {
        prefs.setXToken("old-token");
        // Sixty seconds in the past, so the stored session has already expired when the splash
        // reads it.
        prefs.setXTokenExpiryTime(now - 60);

        // `launch` starts the splash activity, and `next` returns the activity that the splash
        // itself started.
        Activity next = AppDriver.next(AppDriver.launch(SplashActivity.class, null));

        assertTrue(next instanceof LogInActivity);
    }

    @Test
    public void aValidSessionIsExtendedAndOpensTheHub() {
        app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        // The token comes from a real login against the seeded backend, so the splash can use it
        // to extend the session.
        prefs.setXToken(app.logIn("parent1", "Secret#123"));
        prefs.setXTokenExpiryTime(now + 60);

        Activity main = AppDriver.next(AppDriver.launch(SplashActivity.class, null));

        assertTrue(main instanceof MainActivity);
        // The session was due in 60 s, and the check requires at least an hour past `now`, so the
        // splash must have rewritten the expiry.
        assertTrue(prefs.getXTokenExpiryTime() >= now + 3600);
        Fragment hub = main.getFragmentManager().findFragmentById(com.nets.smartbuddy.R.id.main_container);
        assertTrue(hub instanceof ChildHubFragment);
        // The Home tab is added after the hub appears, so it is polled rather than asserted at
        // once.
        AppDriver.waitFor("the Home tab", () -> hub.getChildFragmentManager().findFragmentByTag("Home") instanceof HomeFragment);
    }
}
