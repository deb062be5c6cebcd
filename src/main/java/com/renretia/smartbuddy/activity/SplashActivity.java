/*
 * Decides at startup whether to open the login screen or the main screen. onCreate stops early if
 * the task was only brought to front or the device is flagged as rooted. Otherwise it makes sure a
 * device id is stored, shows the app version and compares the stored token expiry, in seconds,
 * with the current time. An expired token leads to login after a 2-second delay. Otherwise a
 * token-extend call is zipped with a 2-second timer, and the Boolean result goes to
 * registerDevice, which sends device details and then routes. The shared feed ids read at start
 * are passed to whichever screen opens next.
 */
package com.renretia.smartbuddy.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.request.UserUpdateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.rootUtils.RootDetector;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Shared feed ids from the launching intent. They are forwarded unchanged in the bundle of
     * every screen this activity starts, and may be null.
     */
    private String sharedFeedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().setStatusBarColor(R.color.blue_color_1, this);
        sharedFeedIds = getIntent().getStringExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");
        // Already running task brought to front: do not show the splash again
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_landing, null, this);
        setContentView(R.layout.activity_splash);

        try {
            // installIfNeeded updates the platform security provider through Google Play services.
            // Both failure types are ignored, so startup carries on without the update.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException g) {
        } catch (GooglePlayServicesNotAvailableException g1) {
        }

        final SmartBuddyApi2 apiService = ApiClientFactory.createService(SmartBuddyApi2.class);

        // A device id is created once as a random UUID and kept in preferences. Later launches
        // reuse it, and registerDevice sends it to the server.
        if (TextUtils.isEmpty(PrefsStore.getInstance(this).getDeviceId())) {
            UUID idOne = UUID.randomUUID();
            String strId = idOne.toString();
            PrefsStore.getInstance(SplashActivity.this).setDeviceId(strId);
        }
        TextView txtVersion = (TextView) findViewById(R.id.txt_version);
        PackageInfo pInfo = null;
        try {
            // For version name 1.2 and code 45 the label gets "1.2 (45)" formatted into the
            // app_version string. If the package lookup fails, the label keeps the text from the
            // layout.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            txtVersion.setText(getString(R.string.app_version, version + " (" + verCode + ")"));
        } catch (PackageManager.NameNotFoundException e) {
        }

        RootDetector detector = new RootDetector(this);
        // On a rooted device the activity finishes before any token or network work, so no next
        // screen is opened.
        if (detector.isRooted()) {
            finish();
            return;
        }
        long xTokenExpiry = PrefsStore.getInstance(this).getXTokenExpiryTime();
        // The stored expiry is in epoch seconds, so the current time is converted from
        // milliseconds to match.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;

        // A negative stored expiry skips this branch, so such a token is never treated as expired
        // here. For example, expiry 1000 with now 1000 goes to login, while expiry -1 goes to the
        // extend path.
        if ((xTokenExpiry >= 0) && (currentTime >= xTokenExpiry)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
                    AppUtils.getInstance().startActivityClearTop(SplashActivity.this, LogInActivity.class, bundle);
                    finish();
                }
            }, 2000);
        } else {
            final String token = PrefsStore.getInstance(SplashActivity.this).getXToken();
            // zip emits only after both the 2000 ms timer and the extend call have produced a
            // value. This keeps the splash on screen for at least two seconds, and the combiner
            // writes the new expiry before the result reaches the main thread.
            Observable.zip(Observable.timer(2000L, TimeUnit.MILLISECONDS), apiService.extendToken(token),
                    new io.reactivex.functions.BiFunction<Long, Response<SessionToken>, Boolean>() {
                        @Override
                        public Boolean apply(Long aLong, Response<SessionToken> response) {
                            // Any of these yields false and later routes to login: a non-success
                            // response, no error object from the headers, a nonzero error code or
                            // a null body.
                            if (!response.isSuccessful()) {
                                return false;
                            }
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null && apiError.getErrorCode() == 0) {
                                SessionToken sessionToken = response.body();
                                if (sessionToken != null) {
                                    long expiry;
                                    // A negative timeout is stored as -1, which the expiry check
                                    // in onCreate treats as never expired. Otherwise expiry is now
                                    // plus timeout in seconds, for example 1000 + 3600 = 4600.
                                    if (sessionToken.getTimeout() < 0) {
                                        PrefsStore.getInstance(SplashActivity.this)
                                                .setXTokenExpiryTime(-1);
                                    } else {
                                        expiry = Calendar.getInstance().getTimeInMillis() / 1000L + sessionToken.getTimeout();
                                        PrefsStore.getInstance(SplashActivity.this)
                                                .setXTokenExpiryTime(expiry);
                                    }
                                    AnalyticsTracker.getInstance().logEvent(sessionToken.getUserId());
                                    Bundle eventData = new Bundle();
                                    eventData.putString("type", "extend_token");
                                    return true;
                                }
                            }
                            return false;
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            // Both true and false go through device registration; the flag only
                            // picks the destination afterwards.
                            registerDevice(aBoolean);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error from the timer or the extend call, such as a network
                            // failure, skips device registration and goes straight to login.
                            Bundle bundle = new Bundle();
                            bundle.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
                            AppUtils.getInstance().startActivityClearTop(SplashActivity.this, LogInActivity.class, bundle);
                            finish();
                        }
                    });
        }
    }

    /**
     * Builds a device-details request from Build fields and the stored device token and id, then
     * sends it. The callback never reads the result, so the next screen depends only on
     * tokenExtended.
     */
    private void registerDevice(final boolean tokenExtended) {
        final LoginRequest loginRequest = new LoginRequest();
        loginRequest.setOsVersion(android.os.Build.VERSION.RELEASE);
        loginRequest.setDeviceToken(PrefsStore.getInstance(SplashActivity.this).getDeviceToken());
        loginRequest.setPlatform("Android");
        loginRequest.setDeviceId(PrefsStore.getInstance(SplashActivity.this).getDeviceId());
        loginRequest.setDeviceModel(Build.MODEL);
        // Manufacturer and product are joined with no separator between them.
        loginRequest.setDeviceName(Build.MANUFACTURER + Build.PRODUCT);
        loginRequest.setAppVersion("3.12.0");
        new UserUpdateRequest(this).setUpdate(loginRequest).withCallback(new ResultCallback<CheckPasswordResponse>() {
            @Override
            public void onResult(ApiResult<CheckPasswordResponse> result) {

                Bundle bundle = new Bundle();
                // When true, the main screen opens with the token-extend flag set; otherwise the
                // login screen opens. Both paths clear the top of the stack and finish this
                // activity.
                if (tokenExtended) {
                    bundle.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
                    bundle.putBoolean("com.nets.smartbuddy.extras.EXTRA_IS_TOKEN_EXTEND", true);
                    AppUtils.getInstance().startActivityClearTop(SplashActivity.this, MainActivity.class, bundle);
                    finish();
                } else {
                    bundle.putString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS", sharedFeedIds);
                    AppUtils.getInstance().startActivityClearTop(SplashActivity.this, LogInActivity.class, bundle);
                    finish();
                }

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle data collection starts here and pauses in onPause, so it is paired with the
        // time the activity is in the foreground.
        Config.collectLifecycleData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }
}
