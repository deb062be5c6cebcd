/*
 * Hosts the signed-in screens: it checks the stored token expiry on launch and on each new intent,
 * and either sends the user to login (or to the splash screen for shared-feed links) or shows the
 * ChildHubFragment in main_container. Notification taps and deep links arrive as intent extras or
 * URIs; notification and shared-feed data are passed on to fragments through local broadcasts, and
 * email links open a UserActivationFragment. A one-shot update check reports through dialogs, with
 * its subscription tracked in disposables so onStop and onDestroy can cut it off. Back presses,
 * permission results and activity results are routed to the current fragment, a registered
 * listener or WatchSyncController.
 */
package com.renretia.smartbuddy.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.WindowManager;

import com.adobe.mobile.Config;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.SystemVersionsResponse;
import com.renretia.smartbuddy.request.UserUpdateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.firmware.FirmwareUpgradeFragment;
import com.renretia.smartbuddy.firmware.FirmwareUpgradeFragment2;
import com.renretia.smartbuddy.firmware.FirmwareUpgradeFragment3;
import com.renretia.smartbuddy.firmware.FirmwareUpgradeFragment4;
import com.renretia.smartbuddy.firmware.WatchSyncController;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.VersionCheckTask;
import com.renretia.smartbuddy.utils.cache.CacheHelper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Index of the selected tab; it is only stored and returned here, and is lost on recreation
     * because no instance state is saved.
     */
    private int tabIndex;
    /**
     * Starts true but, on a non-expired launch, onCreate overwrites it with the token-extend
     * extra, which defaults to false.
     */
    private boolean tokenExtended = true;

    /**
     * indicate onStop
     */
    private boolean paused = false;

    /**
     * Creates the default update dialog on demand; onCreate normally builds it already, so the
     * null branch only matters if this runs first.
     */
    public void showAlertDialog() {
        if (alertDialog == null) {
            initAlertDialog();
        }
        alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Default update prompt whose listener has no URL, so its neutral button always opens the
     * store page for this package; onPause dismisses it while it is showing.
     */
    private MessageDialog alertDialog;

    private void initAlertDialog() {
        alertDialog = MessageDialog.newInstance(getString(R.string.title_alert), getString(R.string.alert_content));
        alertDialog.setListener(createAlertListener(null));
    }

    public boolean isTokenExtended() {
        return tokenExtended;
    }

    /**
     * Lazily builds the helper; onCreate already creates one, so callers normally get the instance
     * that onDestroy releases.
     */
    public CacheHelper getCacheHelper() {
        if (cacheHelper == null)
            cacheHelper = new CacheHelper(this);
        return cacheHelper;
    }

    private CacheHelper cacheHelper;
    /**
     * Read from the launch intent on first creation only; fragments may change it through the
     * setter.
     */
    private boolean passwordExpired = false;
    /**
     * Shared-feed id from a share link or extra; null means the launch was not a shared feed,
     * which decides between splash and login when the token has expired.
     */
    private String sharedFeedIds;

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the window secure from the start; onResume lifts it and onPause sets it again, so
        // screenshots are blocked and the recents thumbnail stays blank whenever the activity is
        // not in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);

        disposables = new CompositeDisposable();

        // A share URI in the intent data takes priority; the extra is only the fallback, used when
        // another screen has already parsed the link.
        sharedFeedIds = extractSharedFeedId(getIntent());
        if (sharedFeedIds == null)
            sharedFeedIds = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");

        AppUtils.getInstance().setStatusBarColor(R.color.white_color_1, this);
        paused = false;

        cacheHelper = new CacheHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
        setSupportActionBar(toolbar);

        // The expiry is compared in seconds against the current time, so a negative stored value
        // turns the expiry check off.
        long tokenExpiryTime = PrefsStore.getInstance(this).getXTokenExpiryTime();
        int notificationUserId = getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", 0);
        int notificationBadge = getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", 0);
        int notificationId = getIntent().getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", 0);
        String notificationTitle = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE");
        String notificationUrl = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL");
        // Only read on the non-expired path; the expired path always forwards the Firebase flag as
        // true when it forwards notification data.
        boolean isFirebaseNotification = getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", false);

        //token has expired, so redirect to login activity
        if (tokenExpiryTime >= 0 && Calendar.getInstance().getTimeInMillis() / 1000 >= tokenExpiryTime) {
            // Example: expiry 1700000000 with now at 1700000000500 ms gives 1700000000 >=
            // 1700000000, so the user is redirected even at the exact second of expiry.
            Intent intent;

            // With a pending shared feed the splash screen gets the ids so it can resume the link
            // after login; CLEAR_TASK drops this activity's task so back cannot return here.
            if (sharedFeedIds != null) {
                intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
            } else {
                intent = new Intent(this, LogInActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Notification extras are forwarded only for the first-notification action, so
                // LogInActivity can open that notification after a new login.
                if (getIntent().getAction() != null && getIntent().getAction().equals("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST")) {
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", notificationBadge);
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", notificationId);
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", notificationTitle);
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", notificationUrl);
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", notificationUserId);
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", true);
                }
            }

            startActivity(intent);
            finish();
        } else {
            //call hub fragment if it's first launch
            if (savedInstanceState == null) {
                // Only a first launch reads the password-expired flag; a recreated activity keeps
                // the field's default of false.
                passwordExpired = getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_EXPIRED_PASSWORD", false);
                String loginType = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE");
                boolean isTokenExtend = getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_TOKEN_EXTEND", false);
                ChildHubFragment fragment;

                // The action branch and the Firebase branch build the same notification-aware hub;
                // any other launch builds the hub with only the shared-feed ids.
                if (getIntent().getAction() != null && getIntent().getAction().equals("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST")) {
                    fragment = ChildHubFragment.newInstance(loginType, isTokenExtend, true, notificationId, notificationUserId, notificationUrl, notificationTitle, notificationBadge);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, fragment, FragmentTag.ChildManagerFragment.getName());
                    transaction.commit();
                } else if (isFirebaseNotification) {
                    fragment = ChildHubFragment.newInstance(loginType, isTokenExtend, true, notificationId, notificationUserId, notificationUrl, notificationTitle, notificationBadge);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, fragment, FragmentTag.ChildManagerFragment.getName());
                    transaction.commit();
                } else {
                    fragment = ChildHubFragment.newInstance(loginType, isTokenExtend, sharedFeedIds);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, fragment, FragmentTag.ChildManagerFragment.getName());
                    transaction.commit();
                }
            } else {
                // Because onSaveInstanceState writes nothing, the framework restores no fragments,
                // so a recreated activity adds a fresh hub without any notification arguments.
                String loginType = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE");
                boolean isTokenExtend = getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_TOKEN_EXTEND", false);
                ChildHubFragment fragment = ChildHubFragment.newInstance(loginType, isTokenExtend, sharedFeedIds);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.main_container, fragment, FragmentTag.ChildManagerFragment.getName());
                transaction.commit();
            }

            // Besides passing the data as hub arguments, it is also broadcast locally; this send
            // happens right after the commit, so it only reaches receivers that are already
            // registered.
            if (getIntent().getAction() != null && getIntent().getAction().equals("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST")) {
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", notificationBadge);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", notificationId);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", notificationTitle);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", notificationUrl);
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", notificationUserId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            tokenExtended = getIntent().getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_TOKEN_EXTEND", false);
        }

        // Runs on both paths, including the expired one after finish, so alertDialog is never null
        // afterwards.
        initAlertDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each time the activity becomes visible it clears every notification this app has posted,
        // then runs the version check task and re-sends device details.
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        new VersionCheckTask().execute(this);

        sendDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the analytics lifecycle collection that onPause pauses; the two calls must stay
        // paired.
        Config.collectLifecycleData(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Only the neutral button acts: it opens the given URL, or when the URL is null or empty the
     * store listing built from this app's package name.
     */
    private MessageDialog.DialogActionListener createAlertListener(final String url) {
        return new MessageDialog.DialogActionListener() {

            @Override
            public void onPositive(DialogFragment dialog) {

            }

            @Override
            public void onNegative(DialogFragment dialog) {
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                if (!TextUtils.isEmpty(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    final String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" +
                            "apps/details?id=" + appPackageName)));
                }
            }
        };
    }

    /**
     * Does nothing offline. The request runs on the IO scheduler, results come back on the main
     * thread, and the disposable joins disposables so onStop can cancel it.
     */
    public void checkForUpdate() {
        if (!CommonUtils.isNetworkAvailable(this))
            return;
        apiService.getSystemVersions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<SystemVersionsResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SystemVersionsResponse> response) {
                        if (response.isSuccessful()) {//success
                            // A successful HTTP status is not enough: the header-based error must
                            // be present and carry code 0, otherwise the response is ignored.
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError == null || apiError.getErrorCode() != 0)//error
                                return;
                            SystemVersionsResponse versionsResponse = response.body();
                            if (versionsResponse == null || versionsResponse.getVersionInfo() == null)
                                return;
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                ArrayList<String> platformVersions = versionsResponse.getVersionInfo().getVersions();

                                // The prompt appears only when the server lists at least one
                                // version, the installed version name is known, isVersionAtLeast
                                // is false against the first listed version, and an update URL is
                                // given.
                                if (platformVersions != null && platformVersions.size() > 0
                                        && pInfo.versionName != null && !AppUtils.getInstance().isVersionAtLeast(pInfo.versionName, platformVersions.get(0))
                                        && !TextUtils.isEmpty(versionsResponse.getVersionInfo().getUpdateUrl())) {
                                    MessageDialog dialog = MessageDialog.newInstance(getString(R.string.title_alert),
                                            getString(R.string.alert_content));
                                    // This dialog is separate from alertDialog, so onPause does
                                    // not dismiss it, and its neutral button opens the server's
                                    // update URL.
                                    dialog.setListener(createAlertListener(versionsResponse.getVersionInfo().getUpdateUrl()));
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // SocketTimeoutException is itself an IOException, so it must be tested
                        // first to get the timeout message instead of the generic connection
                        // error.
                        if (e instanceof SocketTimeoutException) {
                            if (!paused)
                                MessageDialog.newInstance
                                        (9199191,
                                                R.string.error,
                                                R.string.network_not_available)
                                        .show(getFragmentManager(),
                                                MessageDialog.class.getSimpleName());
                        } else if (e instanceof IOException) {//connection error
                            // Network-type errors are not shown while the activity is stopped; any
                            // other error is shown even then, using its raw exception message.
                            if (!paused)
                                MessageDialog.newInstance
                                        (R.string.error, R.string.connection_error)
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance
                                    (getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(),
                                            MessageDialog.class.getSimpleName());
                        }

                        // The paused flag is cleared once a result arrives, so a later error from
                        // another request can show its dialog again.
                        if (paused)
                            paused = false;
                    }

                    @Override
                    public void onComplete() {
                        if (paused)
                            paused = false;
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Only a dialog that is actually on screen is dismissed, because a never-shown fragment
        // dialog has no underlying Dialog.
        if (alertDialog != null && alertDialog.getDialog() != null && alertDialog.getDialog().isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // clear() cancels pending requests but leaves the container usable for the next onStart;
        // onDestroy uses dispose() instead, which makes it reject later additions.
        disposables.clear();
        paused = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (cacheHelper != null)
            cacheHelper.release();
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Registered by a fragment that wants to take over back presses; the firmware upgrade screens
     * bypass it.
     */
    public void setBackPressListener(ActionCallback listener) {
        backPressListener = listener;
    }

    private ActionCallback backPressListener;

    @Override
    public void onBackPressed() {
        // Priority: the firmware upgrade screens step back through the back stack, then a
        // registered listener, then the hub's own handleBack, and finally the default pop or
        // finish.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof FirmwareUpgradeFragment3
                || fragment instanceof FirmwareUpgradeFragment2
                || fragment instanceof FirmwareUpgradeFragment
                || fragment instanceof FirmwareUpgradeFragment4) {
            if (getFragmentManager().getBackStackEntryCount() > 0)
                getFragmentManager().popBackStack();
            else
                super.onBackPressed();
        } else {
            if (backPressListener != null) {
                backPressListener.onAction();
            } else {
                Fragment hubFragment = getFragmentManager().findFragmentById(R.id.main_container);
                if (hubFragment != null && hubFragment instanceof ChildHubFragment) {
                    ((ChildHubFragment) hubFragment).handleBack();
                } else {
                    if (getFragmentManager().getBackStackEntryCount() > 0)
                        getFragmentManager().popBackStack();
                    else
                        super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Token expiry is checked again because a new intent can arrive long after onCreate ran.
        if (intent == null)
            return;

        int notificationBadge = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", 0);
        int notificationId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", 0);
        int notificationUserId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", 0);
        String notificationTitle = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE");
        String notificationUrl = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL");
        long tokenExpiryTime = PrefsStore.getInstance(this).getXTokenExpiryTime();

        //token has expired, so redirect to login activity
        if (tokenExpiryTime >= 0 && Calendar.getInstance().getTimeInMillis() / 1000 >= tokenExpiryTime) {
            // Unlike onCreate, this always forwards the notification extras, even when the intent
            // was a deep link rather than a notification.
            Intent loginIntent = new Intent(this, LogInActivity.class);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", notificationBadge);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", notificationId);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", notificationTitle);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", notificationUrl);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", notificationUserId);
            loginIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", true);

            startActivity(loginIntent);
            finish();
        } else {
            if (intent.getAction() != null && intent.getAction().equals("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST")) {
                Intent intentBroadcast = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST");
                intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", notificationBadge);
                intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", notificationId);
                intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", notificationTitle);
                intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", notificationUrl);
                intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", notificationUserId);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentBroadcast);
            } else if (intent.getData() == null) {
                return;
            } else {
                String host = intent.getData().getHost();
                String scheme = intent.getScheme();

                if (scheme == null || host == null)
                    return;

                if (scheme.equals("smartbuddy")) {
                    List<String> pathSegments = intent.getData().getPathSegments();
                    String val = pathSegments.size() > 0 ? pathSegments.get(0) : null;
                    String code = pathSegments.size() > 1 ? pathSegments.get(1) : null;
                    // The pending email is looked up from the hub's user profile and passed to the
                    // activation screen as its activation code argument.
                    Fragment hubFragment = getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                    String activationCode = null;
                    if (hubFragment instanceof ChildHubFragment) {
                        ChildHubFragment childHubFragment = (ChildHubFragment) hubFragment;
                        if (childHubFragment.getUserProfile().getActivationInfo() != null) {
                            activationCode = childHubFragment.getUserProfile().getActivationInfo().getPendingEmail();
                        }
                    }

                    // An activation screen already on top is popped first, so repeated links
                    // replace it instead of stacking.
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
                    if (fragment instanceof UserActivationFragment)
                        getFragmentManager().popBackStack();

                    // setemail and changeemail differ only in the mode number passed to
                    // UserActivationFragment; any other host adds nothing.
                    switch (host) {
                        case "setemail":
                            UserActivationFragment userActivationFragment = UserActivationFragment.newInstance(301, val, activationCode, code);
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.add(R.id.main_container, userActivationFragment, UserActivationFragment.class.getSimpleName());
                            transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                            transaction.commit();
                            break;
                        case "changeemail":
                            userActivationFragment = UserActivationFragment.newInstance(302, val, activationCode, code);
                            transaction = getFragmentManager().beginTransaction();
                            transaction.add(R.id.main_container, userActivationFragment, UserActivationFragment.class.getSimpleName());
                            transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                            transaction.commit();
                            break;
                    }
                } else if (scheme.equals("smartbuddyapp") || scheme.equals("https")) {
                    // https and smartbuddyapp links are only acted on when extractSharedFeedId
                    // accepts them; the hub is then told through a local broadcast rather than
                    // being recreated.
                    sharedFeedIds = extractSharedFeedId(intent);
                    if (!TextUtils.isEmpty(sharedFeedIds)) {
                        Intent intentBroadcast = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_SHARED_FEED");
                        intentBroadcast.putExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    }
                }
            }
        }
    }

    @Nullable
    private String extractSharedFeedId(Intent intent) {
        Uri data = intent.getData();
        if (data != null && isTrustedHost(data.getHost()) && isSharePath(data.getPath())) {
            return data.getLastPathSegment();
        }

        return null;
    }

    private boolean isTrustedHost(String host) {
        // Compared case-insensitively against the host parsed from a fixed share URL, so only that
        // host's links count as shared feeds.
        return host != null && host.equalsIgnoreCase(Uri.parse("https://share.example/").getHost());
    }

    private boolean isSharePath(@Nullable String path) {
        return path != null && path.contains("feed/share/");
    }

    /**
     * Reports OS version, device token and id, model, manufacturer plus product, platform and app
     * version on each onStart; the response is deliberately ignored.
     */
    private void sendDeviceInfo() {
        final LoginRequest loginRequest = new LoginRequest();

        loginRequest.setOsVersion(Build.VERSION.RELEASE);
        loginRequest.setDeviceToken(PrefsStore.getInstance(MainActivity.this).getDeviceToken());
        loginRequest.setPlatform("Android");
        loginRequest.setDeviceId(PrefsStore.getInstance(MainActivity.this).getDeviceId());
        loginRequest.setDeviceModel(Build.MODEL);
        loginRequest.setManufacturer(Build.MANUFACTURER + Build.PRODUCT);
        loginRequest.setAppVersion("3.12.0");

        new UserUpdateRequest(this)
                .setUpdate(loginRequest)
                .withCallback(new ResultCallback<CheckPasswordResponse>() {
                    @Override
                    public void onResult(ApiResult<CheckPasswordResponse> result) {
                        //nothing to do
                    }
                });
    }

    /**
     * Created in onCreate; checkForUpdate relies on it, so it must not run before onCreate.
     */
    private SmartBuddyApi2 apiService;
    /**
     * Created in onCreate, cleared in onStop and disposed in onDestroy.
     */
    private CompositeDisposable disposables;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded 200 ms later on the main looper, and only while
        // WatchSyncController reports a sync or recovery in progress; otherwise it is dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WatchSyncController.getInstance(MainActivity.this).isActive() || WatchSyncController.getInstance(MainActivity.this).isRecoveryActive()) {
                    WatchSyncController.getInstance(MainActivity.this).onActivityResult(requestCode, resultCode, data);
                }
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results follow the same rule as activity results: delayed by 200 ms and
        // delivered only during an active sync or recovery.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WatchSyncController.getInstance(MainActivity.this).isActive() || WatchSyncController.getInstance(MainActivity.this).isRecoveryActive()) {
                    WatchSyncController.getInstance(MainActivity.this).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }, 200);
    }

    /**
     * Skipping super also means no fragment state is saved, which is why onCreate re-adds the hub
     * on recreation.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        //state is intentionally not saved
    }
}
