/*
 * Routes a completed login to the main screen. If the login response reports an expired password,
 * a non-cancelable dialog is shown first, and its buttons decide whether the main screen is told
 * about the expiry. navigateToMain builds the extras bundle with the login type, the expired flag,
 * the shared feed IDs and notification data, starts MainActivity with clear-top, and finishes the
 * login activity. Call setSharedFeedIds and setNotificationExtras before handleLogin so their
 * values reach that bundle. Notification values stored through the setter are used once and then
 * dropped.
 */
package com.renretia.smartbuddy.b.login;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.model.user.LoginResponse;
import com.renretia.smartbuddy.request.ServerTimeRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

public class LoginRouter {
    /**
     * Used to resolve strings, to build the server-time request and to start MainActivity; when it
     * is a LogInActivity it also supplies fallback notification extras and is finished after
     * navigation.
     */
    private Context context;
    /**
     * Supplies the fragment manager that hosts the expired-password dialog and the view used to
     * hide the keyboard.
     */
    private Fragment fragment;
    /**
     * Forwarded unchanged under the shared-feed extra; stays null if the setter is never called.
     */
    private String sharedFeedIds;


    /**
     * These notification values are copied into the navigation bundle only while
     * hasNotificationExtras is true.
     */
    boolean notificationFirebase = false;
    int notificationBadge = 0;

    int notificationId = 0;
    int notificationUserId = 0;
    String notificationTitle;
    String notificationUrl;
    /**
     * One-shot flag: set by setNotificationExtras and cleared by the first navigateToMain that
     * uses the stored values.
     */
    boolean hasNotificationExtras = false;

    public LoginRouter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public void setSharedFeedIds(String sharedFeedIds) {
        this.sharedFeedIds = sharedFeedIds;
    }

    /**
     * The positive button opens the main screen with the expired flag true; negative and neutral
     * first fire the server-time request and then navigate with the flag false.
     */
    private MessageDialog.DialogActionListener createDialogCallback(final String loginType) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialog) {
                trackLoginAndNavigate(loginType, false);
            }

            @Override
            public void onPositive(DialogFragment dialog) {
                navigateToMain(loginType, true);
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                trackLoginAndNavigate(loginType, false);
            }
        };
    }

    /**
     * Without an expired password this navigates at once; otherwise navigation waits until the
     * user picks a dialog button.
     */
    public void handleLogin(LoginResponse responseModel, String loginType) {
        if (responseModel.isPasswordExpired()) {
            String message = context.getString(R.string.expired_password);
            String title = context.getString(R.string.expired_password_title);

            // Child accounts get their own message and keep the dialog's default button labels.
            if (!responseModel.isParentAccount()) {
                message = context.getString(R.string.expired_child_password);
            }

            final MessageDialog dialog = MessageDialog.newInstance(title, message);
            // Not cancelable, so back or an outside touch cannot close the dialog; navigation only
            // continues through a button callback.
            dialog.setCancelable(false);

            if (responseModel.isParentAccount()) {
                dialog.setButtonLabels(context.getString(R.string.skip_title), context.getString(R.string.change_password_title));
                dialog.setListener(createDialogCallback(loginType));
            } else {
                dialog.setListener(createDialogCallback(loginType));
            }

            dialog.show(fragment.getFragmentManager(), MessageDialog.class.getSimpleName());
        } else {
            navigateToMain(loginType, false);
        }
    }

    /**
     * The server-time request is fired and not awaited, so navigation never depends on its result
     * or its failure.
     */
    private void trackLoginAndNavigate(final String loginType, boolean isExpiredPassword) {

        new ServerTimeRequest(context).initApi().withCallback(new ResultCallback<SessionToken>() {
            @Override
            public void onResult(ApiResult<SessionToken> result) {
                // The result is not used here
            }
        });

        navigateToMain(loginType, isExpiredPassword);
    }

    private void navigateToMain(String loginType, boolean isExpiredPassword) {
        CommonUtils.hideKeyboard(fragment.getView());

        Bundle extras = new Bundle();
        extras.putString("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);
        extras.putBoolean("com.nets.smartbuddy.extras.EXTRA_IS_EXPIRED_PASSWORD", isExpiredPassword);
        extras.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);

        // Values passed in through setNotificationExtras take priority over the launching intent,
        // and the flag is reset so that later navigations fall back to the intent.
        if (hasNotificationExtras) {
            hasNotificationExtras = false;
            extras.putBoolean("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", notificationFirebase);
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", notificationBadge);
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", notificationId);
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", notificationUserId);
            extras.putString("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", notificationTitle);
            extras.putString("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", notificationUrl);
        } else if (context instanceof LogInActivity) {
            extras.putBoolean("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", ((LogInActivity) context).getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", false));
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", ((LogInActivity) context).getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", 0));
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", ((LogInActivity) context).getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", 0));
            extras.putInt("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", ((LogInActivity) context).getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", 0));
            extras.putString("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", ((LogInActivity) context).getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE"));
            extras.putString("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", ((LogInActivity) context).getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL"));
        }

        // Clear-top start, followed by finishing the login activity, takes the login screen off
        // the back stack.
        AppUtils.getInstance().startActivityClearTop(context, MainActivity.class, extras);

        if (context instanceof LogInActivity)
            ((LogInActivity) context).finish();

        if (loginType.equals("fb")) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("type", "Facebook");
        } else if (loginType.equals("google")) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("type", "Google");
        }
    }
    /**
     * Stores notification data for the next navigateToMain and arms the one-shot flag; a second
     * call before navigating overwrites the earlier values.
     */
    public void setNotificationExtras(boolean notificationFirebase, int notificationBadge,
                                      int notificationId, int notificationUserId,
                                      String notificationTitle, String notificationUrl) {
        this.notificationFirebase = notificationFirebase;
        this.notificationBadge = notificationBadge;
        this.notificationId = notificationId;
        this.notificationUserId = notificationUserId;
        this.notificationTitle = notificationTitle;
        this.notificationUrl = notificationUrl;
        this.hasNotificationExtras = true;
    }
}
