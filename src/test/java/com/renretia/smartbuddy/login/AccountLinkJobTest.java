/*
 * Signs up through the Facebook button with a stubbed Facebook account, then follows the hub's
 * offer to link a Google account too. The stub accounts are static state on LoginManager and
 * GoogleSignInApi, so tearDown clears both before closing the driver; otherwise they would outlast
 * the test. The Google sign-in reuses SocialLoginJobTest's signIn step. The link counts as done
 * once the user's profile, read from the server, names google as a linked account; then the link
 * screen must close.
 */
package com.renretia.smartbuddy.login;

import static org.junit.Assert.assertTrue;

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
import com.renretia.smartbuddy.utils.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After signing up with Facebook, the hub offers to link a Google account too. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinkJobTest {

    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        LoginManager.setSignInAccount(null, null, null);
        GoogleSignInApi.setSignInAccount(null, null, null);
        app.close();
    }

    @Test
    public void aFacebookAccountLinksAGoogleSignIn() {
        // The Facebook stub gets an id, a name and an email.
        LoginManager.setSignInAccount("fb-7001", "Ann Lee", "ann.lee@mail.example");
        Activity login = AppDriver.launch(LogInActivity.class, null);
        AppDriver.click(login, R.id.btn_fb_log_in);
        SocialLoginJobTest.signIn(login);
        // The activity the login screen started next; the assertion checks that it is the hub.
        Activity main = AppDriver.next(login);
        assertTrue(main instanceof MainActivity);

        String linkNow = main.getString(R.string.link_now);
        AppDriver.waitFor("the link offer", () -> AppDriver.dialogTexts(main).contains(linkNow));
        // Accepting the offer opens the link screen.
        AppDriver.click(AppDriver.dialog(main, MessageDialog.class.getSimpleName()), R.id.btn_positive);
        View link = AppDriver.screen(main, AccountLinkFragment.class.getSimpleName());
        // The Google stub is set just before the link button is tapped, so the link flow picks it
        // up.
        GoogleSignInApi.setSignInAccount("g-8001", "Ann Lee", "ann.lee@mail.example");
        AppDriver.click(link, R.id.btn_link_google);
        // The same sign-in step as the login, run on the hub this time.
        SocialLoginJobTest.signIn(main);

        PrefsStore prefs = PrefsStore.getInstance(main);
        SmartBuddyApi2 api = ApiClientFactory.createService(SmartBuddyApi2.class);
        AppDriver.waitFor("the server to link the Google sign-in", () -> {
            // A null linked account counts as not linked yet.
            String linked = api.getUserProfile(prefs.getUserId(), prefs.getXToken()).blockingFirst().body().getLinkedAccount();
            return linked != null && linked.contains("google");
        });
        AppDriver.waitFor("the link screen to close", () ->
                main.getFragmentManager().findFragmentByTag(AccountLinkFragment.class.getSimpleName()) == null);
    }
}
