package com.renretia.smartbuddy.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.mobile.Config;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.SystemVersionsResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.login.LogInFragment;
import com.renretia.smartbuddy.login.LogInFragment2;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.VersionCheckTask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class LogInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String logTag = LogInActivity.class.getSimpleName();

    private GoogleApiClient googleApiClient;

    private SmartBuddyApi2 apiService;
    /**
     * Holds every subscription from checkAppVersion. It is null when onCreate returned early,
     * which is why onStop and onDestroy check it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Generic update dialog built in onCreate. Because it gets no URL, its neutral action falls
     * back to the Play Store page; onPause dismisses it if it is showing.
     */
    private MessageDialog alertDialog;
    private LogInFragment2 logInFragment;
    private LogInFragment logInFragmentMarshmallow;

    /**
     * When set, it replaces the default back behaviour entirely; see onBackPressed.
     */
    private ActionCallback backPressListener;

    private void createAlertDialog() {
        alertDialog = MessageDialog.newInstance(LogInActivity.this.getString(R.string.title_alert),
                LogInActivity.this.getString(R.string.alert_content));
        alertDialog.setListener(createDialogListener(null));
    }

    /**
     * Builds the dialog lazily if needed, then shows it on the platform fragment manager, tagged
     * with the dialog class name.
     */
    public void showAlertDialog() {
        if (alertDialog == null)
            createAlertDialog();
        alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        AppUtils.getInstance().setStatusBarColor(R.color.blue_color_7, LogInActivity.this);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_app);

        // Without Play services, stop here: no API service, disposables, sign-in client or
        // fragment is created, and the error dialog from checkPlayServices is the only UI left.
        if (!checkPlayServices(this))
            return;

        // The EXTRA_SHARED_FEED_IDS string extra is read only to be copied into the login
        // fragment's arguments under the same key; it may be null.
        String userId = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");
        AnalyticsTracker.getInstance().logEvent(null);
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);

        disposables = new io.reactivex.disposables.CompositeDisposable();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes unresolved connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Bundle logInBundle = new Bundle();
        logInBundle.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", userId);

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the fragment itself, and both fragment fields then stay null.
        if (savedInstanceState == null) {
            // Below Android 6.0 (API 23) LogInFragment2 is used; from 6.0 up, LogInFragment is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                logInFragment = new LogInFragment2();
                logInFragment.setArguments(logInBundle);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.main_container, logInFragment, LogInFragment2.class.getSimpleName());
                fragmentTransaction.commit();
            } else {
                logInFragmentMarshmallow = new LogInFragment();
                logInFragmentMarshmallow.setArguments(logInBundle);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // LogInFragment is also added under LogInFragment2's tag, because onNewIntent
                // looks both fragments up by that one tag. Changing either tag alone makes
                // notification forwarding find nothing.
                fragmentTransaction.add(R.id.main_container, logInFragmentMarshmallow, LogInFragment2.class.getSimpleName());
                fragmentTransaction.commit();
            }
        }

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String hostUri = getIntent().getData().getHost();
            if (getIntent().getScheme().equals("smartbuddy")) {
                List<String> params = getIntent().getData().getPathSegments();
                String userName = null, token = null;
                if (params.size() > 0) {
                    userName = params.get(0);
                }
                if (params.size() > 1) {
                    token = params.get(1);
                }
                Fragment fragment = null;
                if (hostUri.equals("activation")) {
                    fragment = UserActivationFragment.newInstance(300, userName, null, token);
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, fragment, UserActivationFragment.class.getSimpleName());
                    // Added to the back stack, so Back pops the activation screen and returns to
                    // the login fragment beneath it.
                    transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                    transaction.commit();
                }
            }
        }

        createAlertDialog();
    }

    /**
     * Receives repeat launches, such as from a tapped notification. Each extra falls back to
     * false, 0 or null, and the values go to the current login fragment; they are dropped if no
     * fragment has the expected tag and type.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean isNotification = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", false);
        int intentBadge = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", 0);
        int intentNotificationId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", 0);
        int intentNotificationUserId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", 0);
        String intentNotifyTitle = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE");
        String intentNotifyUrl = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Fragment fragment = getFragmentManager().findFragmentByTag(LogInFragment2.class.getSimpleName());
            if (fragment != null && fragment instanceof LogInFragment2)
                ((LogInFragment2) fragment).forwardResult(LogInActivity.this, isNotification, intentBadge, intentNotificationId, intentNotificationUserId,
                        intentNotifyTitle, intentNotifyUrl);
        } else {
            Fragment fragment = getFragmentManager().findFragmentByTag(LogInFragment2.class.getSimpleName());
            if (fragment != null && fragment instanceof LogInFragment)
                ((LogInFragment) fragment).configurePresenter(LogInActivity.this, isNotification, intentBadge, intentNotificationId, intentNotificationUserId,
                        intentNotifyTitle, intentNotifyUrl);
        }
    }

    /**
     * Only the neutral button acts: it opens url when non-empty, otherwise the Play Store listing
     * built from this app's package name. Positive and negative do nothing.
     */
    private MessageDialog.DialogActionListener createDialogListener(String url) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialogFragment) {
            }

            @Override
            public void onPositive(DialogFragment dialogFragment) {
            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {
                if (!TextUtils.isEmpty(url))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        };
    }

    /**
     * Does nothing offline. Otherwise it fetches system versions on the IO scheduler and handles
     * the result on the main thread; each subscription is added to disposables, so leaving the
     * screen cancels it.
     */
    public void checkAppVersion() {
        if (CommonUtils.isNetworkAvailable((Context) this)) {
            apiService.getSystemVersions()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<Response<SystemVersionsResponse>>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                            disposables.add(disposable);
                        }

                        @Override
                        public void onNext(Response<SystemVersionsResponse> o) {
                            if (o.isSuccessful()) {
                                ApiError error = ApiError.fromResponse(o.headers());
                                // Requires an error code of 0 read from the response headers; a
                                // missing error object or any other code skips the check.
                                if (error != null && error.getErrorCode() == 0) {
                                    SystemVersionsResponse getSystemVersionResponse = o.body();
                                    if (getSystemVersionResponse != null && getSystemVersionResponse.getVersionInfo() != null) {
                                        try {
                                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                            ArrayList<String> listAppVersion = getSystemVersionResponse.getVersionInfo().getAppVersions();
                                            // Only the first entry of appVersions is compared.
                                            // When the installed versionName is not at least that
                                            // version, a new dialog carrying the server's store
                                            // URL is shown, but only if that URL is non-empty.
                                            if (listAppVersion != null && listAppVersion.size() > 0 && pInfo.versionName != null
                                                    && !AppUtils.getInstance().isVersionAtLeast(pInfo.versionName, listAppVersion.get(0))) {
                                                if (!TextUtils.isEmpty(getSystemVersionResponse.getVersionInfo().getStoreUrl())) {
                                                    MessageDialog messageDialog = MessageDialog.newInstance(LogInActivity.this.getString(R.string.title_alert),
                                                            LogInActivity.this.getString(R.string.alert_content));
                                                    messageDialog.setListener(createDialogListener(getSystemVersionResponse.getVersionInfo().getStoreUrl()));
                                                    messageDialog.show(LogInActivity.this.getFragmentManager(), MessageDialog.class.getSimpleName());
                                                }
                                            }
                                        } catch (PackageManager.NameNotFoundException e) {
                                        }
                                    }
                                }
                            }
                        }

                        // Network and parse failures are swallowed, so the version check simply
                        // does not happen.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start clears every notification this app posted, rechecks Play services (which may
        // show the error dialog again) and runs VersionCheckTask with this activity.
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext()
                        .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        checkPlayServices(this);
        new VersionCheckTask().execute(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
        Log.d("Token", PrefsStore.getInstance(this).getDeviceToken());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with Config.collectLifecycleData(this) in onResume.
        Config.pauseCollectingLifecycleData();
        // Only the dialog held in alertDialog is dismissed; dialogs shown by checkAppVersion are
        // separate instances and remain.
        if (alertDialog != null && alertDialog.getDialog() != null && alertDialog.getDialog().isShowing())
            alertDialog.dismiss();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Not created when onCreate returned early for missing Play Services
        if (disposables != null)
            disposables.clear();
    }

    @Override
    protected void onDestroy() {
        // Unlike clear in onStop, dispose also makes the container dispose anything added to it
        // later.
        super.onDestroy();
        if (disposables != null)
            disposables.dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is the request code given to getErrorDialog in checkPlayServices; cancelling that
        // Play services dialog closes the login screen.
        if (requestCode == 2000) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the resolvable-error
     * dialog (whose outcome arrives in onActivityResult with code 2000) or asks Play services to
     * make itself available, then returns false.
     */
    public boolean checkPlayServices(Activity act) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable((Context) act);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(act, result,
                        2000).show();
            } else {
                googleAPI.makeGooglePlayServicesAvailable(act);
            }
            return false;
        }
        return true;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void setBackPressListener(ActionCallback backPressCallback) {
        this.backPressListener = backPressCallback;
    }

    /**
     * A set listener fully takes over Back; the default back handling runs only when no listener
     * is set.
     */
    @Override
    public void onBackPressed() {
        if (backPressListener != null)
            backPressListener.onAction();
        else super.onBackPressed();
    }
}
