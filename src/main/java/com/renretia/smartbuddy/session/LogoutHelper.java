/*
 * Ends the session by opening the login screen in a new task and finishing the current activity.
 * It then clears the stored login id, token, user id, token expiry and allowance, and sets the app
 * icon badge count to zero.
 */
package com.renretia.smartbuddy.session;

import android.app.Activity;
import android.content.Intent;

import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.utils.PrefsStore;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LogoutHelper {

    public LogoutHelper() {

    }

    public void logout(UserActivationFragment userActivationFragment) {


        // The fragment must be attached, because its activity is used for the intent, the finish
        // and each preference write.
        Activity activity = userActivationFragment.getActivity();
        Intent intent = new Intent(userActivationFragment.getActivity(), LogInActivity.class);
        // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task, dropping earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

        // These writes run after finish; the activity still serves as the context for them.
        PrefsStore.getInstance(activity).setLastLoginId("");
        PrefsStore.getInstance(activity).setXToken("");
        PrefsStore.getInstance(activity).setUserId(0);
        PrefsStore.getInstance(activity).setXTokenExpiryTime(0L);
        PrefsStore.getInstance(activity).setAllowance(null);
        ShortcutBadger.applyCount(activity, 0);

    }

}
