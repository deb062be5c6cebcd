/*
 * Exercises Facebook login from LogInActivity, with the sign-in result staged through
 * LoginManager.setSignInAccount before the button is pressed. signIn plays the part of Android's
 * activity-result round trip: it builds the sign-in activity the login screen asked for, runs it,
 * and feeds its result code and intent back. One test covers a profile without email, which asks
 * for one and creates the account. The other links the Facebook sign-in to a registered account
 * still awaiting activation.
 */
package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.signup.RegisterJobTest;
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Logging in (and so signing up) with a Facebook account from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        // Resets the statically staged sign-in accounts with nulls so that one test's profile does
        // not carry over into the next.
        LoginManager.setSignInAccount(null, null, null);
        GoogleSignInApi.setSignInAccount(null, null, null);
        app.close();
    }

    /** Runs the sign-in screen the app started for a result and hands the result back, as Android would. */
    static void signIn(Activity from) {
        // Robolectric records activity starts rather than running them; the for-result record
        // holds the intent that was started.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Pops the matching entry off the plain start list, so later reads of started activities
        // do not return the sign-in screen.
        shadowOf(from).getNextStartedActivity(); // the same start, in the list of plain starts
        Class<? extends Activity> type;
        try {
            // The activity class is resolved from the intent's component name; an intent without a
            // component would throw here.
            type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup drives the built activity through its lifecycle so that the result it sets can be
        // read from its shadow.
        Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        // receiveResult hands the code and data back to the login activity the way the system
        // returns a for-result call.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void aFacebookProfileWithoutEmailSignsUpWithTheEmailGivenAndOpensTheHub() {
        // The null email in the staged profile is what makes the app ask for one in
        // EmailChangeDialog.
        LoginManager.setSignInAccount("fb-7001", "Ann Lee", null);
        Activity login = AppDriver.launch(LogInActivity.class, null);

        AppDriver.click(login, R.id.btn_fb_log_in);
        signIn(login);
        View email = AppDriver.dialog(login, "EmailChangeDialog");
        AppDriver.type(email, R.id.et_email, "ann.lee@mail.example");
        AppDriver.type(email, R.id.et_re_email, "ann.lee@mail.example");
        AppDriver.click(email, R.id.btn_submit);

        Activity main = AppDriver.next(login);
        assertTrue(main instanceof MainActivity);
        PrefsStore prefs = PrefsStore.getInstance(main);
        // Reads the profile back through the API with the stored user id and token, which proves
        // the backend holds the typed email and not only the UI.
        assertEquals("ann.lee@mail.example", ApiClientFactory.createService(SmartBuddyApi2.class)
                .getUserProfile(prefs.getUserId(), prefs.getXToken()).blockingFirst().body().getEmail());
    }

    /** A Facebook sign-in linked to a registered account not yet activated opens the activation screen. */
    @Test
    public void aFacebookSignInLinkedToAnAccountAwaitingActivationAsksForTheCode() {
        // Registering through a first login screen leaves the account awaiting activation; the
        // staged Facebook email matches it, so the sign-in finds that account.
        RegisterJobTest.register(AppDriver.launch(LogInActivity.class, null), "annlee", "ann.lee@mail.example", "Secret#123");
        LoginManager.setSignInAccount("fb-7001", "Ann Lee", "ann.lee@mail.example");
        Activity login = AppDriver.launch(LogInActivity.class, null);

        AppDriver.click(login, R.id.btn_fb_log_in);
        signIn(login);
        AppDriver.click(AppDriver.dialog(login, MessageDialog.class.getSimpleName()), R.id.btn_positive); // link the two
        AppDriver.screen(login, UserActivationFragment.class.getSimpleName());
    }
}
