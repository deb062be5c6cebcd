/*
 * Runs the settings screen that sits inside a hub parent fragment, turning rows of a menu into
 * actions through one debounced click handler. Clicks can open sub-screens in this fragment's own
 * container, push an add-child screen onto the parent's container, open web pages in a Custom Tab,
 * write a feedback email, or log out. setupView decides which rows appear and what the fingerprint
 * switch shows, based on the profile, the runtime permission, the hardware, the stored fingerprint
 * id and the fingerprintState field. Network calls go through a Retrofit service with RxJava,
 * subscribed on the io scheduler and observed on the main thread, and share one progress dialog.
 * Listeners and the local broadcast receiver are attached in onResume and removed in onPause, and
 * each broadcast it handles re-runs setupView.
 */
package com.renretia.smartbuddy.childaccess;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.addchild.child.ChildProfileFragment;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.profile.UserAccountFragment;
import com.renretia.smartbuddy.login.FingerprintSetupDialog;
import com.renretia.smartbuddy.ui.child.add.info.AddChildFragment;
import com.renretia.smartbuddy.firmware.ChildWatchUpdateFragment;
import com.renretia.smartbuddy.terms.TermsFragment;
import com.renretia.smartbuddy.ecommerce.ActivateDialog;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.SocialLinks;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.link.LinkInfo;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.leolin.shortcutbadger.ShortcutBadger;
import retrofit2.Response;

/**
 * Settings screen for the hub. The child field inherited from ChildAwareFragment is refreshed from
 * the hub's selected child inside setupView, not in onChildSelected, and is passed on to the
 * access log screen.
 */
public class SettingsFragment extends ChildAwareFragment implements View.OnClickListener {

    /**
     * Request code given to the fingerprint setup dialog through setTargetFragment;
     * onActivityResult matches it to learn whether setup finished or was cancelled.
     */
    private static final int FINGERPRINT_SETUP_REQUEST = 800;
    /**
     * Request code for the USE_FINGERPRINT permission request made in setupView;
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int FINGERPRINT_IS_SUPPORTED = 900;

    /**
     * Values for fingerprintState. The initial 0 means the switch has not been toggled in this
     * fragment's life, so setupView follows the stored fingerprint id alone; ENABLED_STATE and
     * DISABLED_STATE override the stored id after a toggle.
     */
    private static final int ENABLED_STATE = 1;
    private static final int DISABLED_STATE = 2;

    private LinearLayout fingerprintLayout;
    private Switch fingerprintSwitch;

    /**
     * Retrofit service built once in onCreate and used for the logout, social link and user guide
     * calls.
     */
    private SmartBuddyApi2 dataService;
    /**
     * Comes from the hub on a fresh start or from the saved Bundle after recreation, and is
     * re-read when the profile-loaded broadcast arrives. It can be null until the hub has loaded
     * it, and setupView then shows the reduced layout.
     */
    private UserProfile userProfile;

    /**
     * Kept so that reload and the broadcast receiver can re-run setupView after onCreateView has
     * returned.
     */
    private View rootView;
    /**
     * Shared by openSocialLink and openAppGuide. Null means no dialog is showing, so a second
     * request made while one is open reuses that dialog instead of stacking another. The observers
     * set it back to null when they dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private CompositeDisposable disposables;
    /**
     * Tell guideObserver which tab title belongs to the response it receives; each flag is cleared
     * once it has been used.
     */
    private boolean pendingFaq, pendingGuide;

    /**
     * Prefix for the OS line of the feedback email. For example, release "9" gives "Android 9".
     */
    private final String androidPrefix = "Android ";
    /**
     * elapsedRealtime of the last click that onClick accepted, used to ignore repeat taps within
     * two seconds.
     */
    private long lastClickTime = 0;
    /**
     * Holds 0, ENABLED_STATE or DISABLED_STATE. The switch listener sets it and setupView reads
     * it.
     */
    private int fingerprintState = 0;

    //Observers
    private Observer<Response<LinkInfo>> guideObserver = new Observer<Response<LinkInfo>>() {
        // Adding each subscription to disposables lets onDestroy cancel a pending guide request.
        // This single observer instance is reused for every openAppGuide call.
        @Override
        public void onSubscribe(Disposable disposable) {
            disposables.add(disposable);
        }

        // An HTTP success still needs the error header: ApiError.fromResponse reads it, and only
        // code 0 counts as success. A null ApiError shows nothing at all.
        @Override
        public void onNext(Response<LinkInfo> response) {
            // Non-2xx responses go to the else branch, which puts the HTTP code into the message;
            // a 503, for example, fills the service_temporarily_unavailable format with 503.
            if (response.isSuccessful()) {
                ApiError apiError = ApiError.fromResponse(response.headers());
                if (apiError != null) {
                    if (apiError.getErrorCode() == 0) {
                        LinkInfo linkInfo = response.body();
                        if (linkInfo != null) {
                            String url = linkInfo.getUrl();
                            // Stays empty unless one of the pending flags is set. Clearing the
                            // flag right away stops a later response from picking up this title.
                            String tabTitle = "";
                            if (pendingFaq) {
                                tabTitle = getResources().getString(R.string.faq);
                                pendingFaq = false;
                            } else if (pendingGuide) {
                                tabTitle = getResources().getString(R.string.mobile_app_guide);
                                pendingGuide = false;
                            }

                            openUrlInTab(url, tabTitle);
                        }

                    } else {
                        // Shows the server's own error code and message whenever the header
                        // reports a nonzero code.
                        MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            } else {
                MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        // Dismisses the progress dialog first, because onComplete does not run after an error. The
        // order of the checks matters: SocketTimeoutException is itself an IOException, so it must
        // be tested before the IOException branch, which also catches ConnectException and
        // UnknownHostException. If the order were reversed, timeouts would show the generic
        // connection error.
        @Override
        public void onError(Throwable error) {
            // Useful for UI to dismiss any indicators
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (error instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191, R.string.error,
                        R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (error instanceof ConnectException || error instanceof UnknownHostException || error instanceof IOException) {
                MessageDialog.newInstance(R.string.error,
                        R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                // Any other failure, such as a parsing error, shows the exception's own message.
                MessageDialog.newInstance(getString(R.string.error), error.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        // In RxJava, onNext runs before onComplete, so the dialog stays up until the response has
        // been handled and the tab opened.
        @Override
        public void onComplete() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * Checking the switch starts setup and unchecking turns fingerprint login off. On Android M
     * and later, setup first needs a secure lock screen and at least one enrolled fingerprint. If
     * either is missing, the user is offered the security settings and the switch is put back to
     * off.
     */
    private CompoundButton.OnCheckedChangeListener fingerprintCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnTouchID_Enable, null, getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Get an instance of KeyguardManager and FingerprintManager//
                    KeyguardManager keyguardManager =
                            (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                    FingerprintManager fingerprintManager =
                            (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                    boolean hasEnrolledFingerprint = fingerprintManager.hasEnrolledFingerprints();
                    // Check whether the lock screen is secured and at least one fingerprint is registered//
                    if ((!keyguardManager.isKeyguardSecure()) || (!hasEnrolledFingerprint)) {
                        // Only the positive button acts: it opens the system security settings.
                        // Cancel and neutral just close the dialog.
                        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                            @Override
                            public void onNegative(DialogFragment dlg) {

                            }

                            @Override
                            public void onPositive(DialogFragment dlg) {
                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                startActivity(intent);
                            }

                            @Override
                            public void onNeutral(DialogFragment dlg) {

                            }
                        };
                        // The empty title leaves the dialog with its message only; the buttons
                        // read cancel and ok.
                        MessageDialog alertDialog = MessageDialog.newInstance("", getString(R.string.set_up_fingerprint));
                        alertDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
                        alertDialog.setListener(listener);
                        alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        // The listener is detached around setChecked(false). Otherwise that call
                        // would fire this listener again with false, running the disable branch:
                        // it would track a disable click, set DISABLED_STATE and possibly clear
                        // stored fingerprint data.
                        fingerprintSwitch.setOnCheckedChangeListener(null);
                        fingerprintSwitch.setChecked(false);
                        fingerprintSwitch.setOnCheckedChangeListener(fingerprintCheckListener);
                        return;
                    }
                }
                // Set before the dialog opens, so a setupView run during setup keeps the switch on
                // even though no fingerprint id has been stored yet.
                fingerprintState = ENABLED_STATE;
                // Targeting this fragment with FINGERPRINT_SETUP_REQUEST sends the dialog's result
                // to onActivityResult. The code here reads userProfile without a null check.
                DialogFragment dialog = FingerprintSetupDialog.newInstance(userProfile.getUsername());
                dialog.setTargetFragment(SettingsFragment.this, FINGERPRINT_SETUP_REQUEST);
                dialog.show(getFragmentManager(), FingerprintSetupDialog.class.getSimpleName());
                AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_touch_id_password, null, false, getActivity());
            } else {
                // Disabling records DISABLED_STATE, so setupView shows the switch as off even
                // while a matching id is still stored.
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnTouchID_Disable, null, getActivity());
                fingerprintState = DISABLED_STATE;
                if (userProfile != null) {
                    String savedFpId = PrefsStore.getInstance(getActivity()).getFpId();
                    // Stored data is cleared only when the saved id equals this user's username.
                    // For example, with a saved id of "a@x" and a current user of "b@x", another
                    // account's fingerprint login is left untouched.
                    if (!TextUtils.isEmpty(savedFpId) && savedFpId.equals(userProfile.getUsername())) {
                        PrefsStore.getInstance(getActivity()).setFpId("");
                        PrefsStore.getInstance(getActivity()).setNewFpPwd("");
                    }
                }
            }
        }
    };

    /**
     * Reacts as sub-screens are pushed into or popped from settings_container. While a
     * ChildAwareFragment is on top, the hub header is shown and the method returns early. Any
     * other sub-screen on top detaches the switch listener, so that state changes while settings
     * is covered cannot start setup. When the stack empties, the screen view is tracked again and
     * the listener is reattached. Every path except the early return ends by hiding the hub
     * header.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override public void onBackStackChanged() {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.settings_container);
                    if (fragment != null && fragment instanceof ChildAwareFragment) {
                        ((ChildHubFragment) getParentFragment()).setHomeHeaderVisible(true);
                        return;
                    } else {
                        fingerprintSwitch.setOnCheckedChangeListener(null);
                    }
                } else {
                    fingerprintSwitch.setOnCheckedChangeListener(null);
                }
            } else {
                // Tracks the settings screen view unless a child profile screen in new-child mode
                // is still on top, as decided in restoreHomeScreen.
                restoreHomeScreen(getChildFragmentManager());
                fingerprintSwitch.setOnCheckedChangeListener(fingerprintCheckListener);
            }
            ((ChildHubFragment) getParentFragment()).setHomeHeaderVisible(false);
        }
    };

    /**
     * Creates the service and the disposable container that onDestroy clears. On a fresh start the
     * profile comes from the hub parent; after recreation it comes from the Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();
        if (savedInstanceState == null) {
            if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                userProfile = ((ChildHubFragment) getParentFragment()).getUserProfile();
            }
        } else {
            // This key must match the one written in onSaveInstanceState, or the restored profile
            // would be null.
            userProfile = savedInstanceState.getParcelable("com.nets.smartbuddy.args.ARG_USER_PROFILE");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the profile so that a recreated fragment does not depend on the hub having it
        // ready again.
        outState.putParcelable("com.nets.smartbuddy.args.ARG_USER_PROFILE", userProfile);
    }

    /**
     * The fingerprint views are looked up before setupView runs, because setupView changes them.
     * The version label combines name and code; versionName "2.0" with versionCode 20, for
     * example, fills app_version with "2.0 (20)". A failed package lookup leaves the label as laid
     * out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        fingerprintLayout = (LinearLayout) rootView.findViewById(R.id.ll_fingerprint);
        fingerprintSwitch = (Switch) rootView.findViewById(R.id.sw_fingerprint);
        TextView tvVersion = (TextView) rootView.findViewById(R.id.txt_version);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            tvVersion.setText(getString(R.string.app_version, version + " (" + versionCode + ")"));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Runs here, before onResume attaches the switch listener, so the setChecked calls made
        // during the first setup do not trigger the listener.
        setupView(rootView);
        return rootView;
    }

    /**
     * Tracks the screen only when the hub is the fragment in main_container and settings is
     * actually showing, meaning settings_container is empty or holds a SettingsFragment. A
     * sub-screen covering settings stops the tracking.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getParentFragment() != null && getParentFragment().getFragmentManager() != null &&
                getParentFragment().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {
            if (getChildFragmentManager() != null &&
                    (getChildFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment ||
                            getChildFragmentManager().findFragmentById(R.id.settings_container) == null)) {
                trackScreenView();
            }
        }
    }

    /**
     * Attaches the back stack listener, the switch listener and a local broadcast receiver for the
     * three actions that re-run setupView. onPause removes each of them, so they are live only
     * while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ChildHubFragment) getParentFragment()).setHomeHeaderVisible(false);
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        fingerprintSwitch.setOnCheckedChangeListener(fingerprintCheckListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_SUPPORTED_SCHOOLS_LOADED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Mirrors onResume. Detaching the switch listener here means switch changes made while paused
     * do not start or cancel fingerprint setup.
     */
    @Override
    public void onPause() {
        super.onPause();
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        fingerprintSwitch.setOnCheckedChangeListener(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
    }

    /**
     * Disposes every subscription added in an onSubscribe above, so a late response cannot try to
     * show dialogs on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Debounces every row: a click less than 2000 ms after the last accepted one is dropped. For
     * example, clicks at 10000 ms, 11500 ms and 12000 ms are accepted, ignored and accepted,
     * because 11500 − 10000 = 1500 < 2000 and 12000 − 10000 = 2000.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            // Logout asks for confirmation first; only the positive button ends the session.
            case R.id.ll_log_out:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnLogout, null, getActivity());
                MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                    @Override
                    public void onNegative(DialogFragment dialog) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnLogout_Cancel, null, getActivity());
                    }

                    @Override
                    public void onPositive(DialogFragment dialog) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnLogout_Ok, null, getActivity());
                        // Tracking runs before the session is cleared, while the profile is still
                        // held. trackLogout skips tracking when no profile is loaded.
                        trackLogout();
                        // The server-side logout is attempted only when a network is available,
                        // and the local session is cleared either way, so logout works offline.
                        if (CommonUtils.isNetworkAvailable(getActivity())) {
                            unregisterDevice();
                        }

                        // Must come after unregisterDevice, which reads the token that this call
                        // blanks.
                        clearSessionAndExit();
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {

                    }
                };
                MessageDialog dialog = MessageDialog.newInstance(R.string.log_out, R.string.do_you_want_logout);
                dialog.setListener(listener);
                dialog.setButtonLabels(null, null);
                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                break;

            // Added on top of settings with a back stack entry rather than replacing it, so Back
            // pops to settings and the back stack listener restores the switch listener and
            // tracking.
            case R.id.ll_term_conditions:
                TermsFragment termsFragment = new TermsFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.settings_container, termsFragment, TermsFragment.class.getSimpleName());
                transaction.addToBackStack(TermsFragment.class.getSimpleName());
                transaction.commit();
                break;

            // Same pattern as the terms screen but without custom animations.
            case R.id.ll_user_account:
                UserAccountFragment userAccountFragment = new UserAccountFragment();
                transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.settings_container, userAccountFragment, UserAccountFragment.class.getSimpleName());
                transaction.addToBackStack(UserAccountFragment.class.getSimpleName());
                transaction.commit();
                break;

            // The role defaults to parent and becomes child when userType is above 0. With no
            // profile, the username stays empty and the subject keeps its resource text; with
            // username "alice", the subject becomes "<subject> from alice".
            case R.id.ll_feedback:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnFeedback, null, getActivity());
                try {
                    String username = "";
                    String userRole = getString(R.string.parent);
                    if (userProfile != null) {
                        username = userProfile.getUsername();
                        if (userProfile.getUserType() > 0) {
                            userRole = getString(R.string.child);
                        }
                    }
                    String emailHtmlContent = "<html>\n" +
                            "<body>\n" +
                            "<p>Describe your issue  and attach a screenshot of the error message (if any) :</p>\n" +
                            "<br><br><br>\n" +
                            "App Version: 3.12.0<br>\n" +
                            "Build Number: 3120227<br>\n" +
                            "Username ("+userRole+"): " + username + "<br>\n" +
                            "Device Name: " + Build.MANUFACTURER + "<br>\n" +
                            "Device Model: " + Build.MODEL + "<br>\n" +
                            "Device OS: " + androidPrefix + Build.VERSION.RELEASE + "<br>\n" +
                            "<p>Need help? Refer to the Smart Buddy User Guide.<br>\nLink : <a href='https://www.bank.example/sbapp-guide'>https://www.bank.example/sbapp-guide</a>\n</p>\n" +
                            "</body>\n" +
                            "</html>";
                    String emailSubject = getString(R.string.email_subject);
                    if (username != null && (!username.isEmpty())) {
                        emailSubject = String.format("%s from %s", emailSubject, username);
                    }
                    // ACTION_VIEW with mailto data gives the choice to mail apps. The body is sent
                    // both as styled text from Html.fromHtml and as raw HTML in EXTRA_HTML_TEXT.
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_feedback)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailHtmlContent));
                    emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, emailHtmlContent);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    MessageDialog.newInstance(getString(R.string.error),
                            getString(R.string.email_app))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;

            case R.id.ll_access_logs:
                // Passes the child field that setupView copied from the hub's selected child.
                AccessLogFragment accessLogFragment = AccessLogFragment.newInstance(child);
                transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.settings_container, accessLogFragment, AccessLogFragment.class.getSimpleName());
                transaction.addToBackStack(AccessLogFragment.class.getSimpleName());
                transaction.commit();
                break;

            case R.id.llAddNewChild:
                // Unlike the other sub-screens, add-child goes into the parent's main_container,
                // covering the whole hub. Request code 1405 is set on the hub as target only when
                // the parent is a ChildHubFragment; onActivityResult here also handles 1405 by
                // tracking the screen again.
                transaction = getParentFragment().getFragmentManager().beginTransaction();
                Fragment addChildFragment = AddChildFragment.newInstance(false);
                if (getParentFragment() instanceof ChildHubFragment) {
                    addChildFragment.setTargetFragment(getParentFragment(), 1405);
                }
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.main_container, addChildFragment, AddChildFragment.class.getSimpleName());
                transaction.addToBackStack(AddChildFragment.class.getSimpleName());
                transaction.commit();
                break;

            case R.id.ll_website:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnWebsite, null, getActivity());
                // The website link needs a server lookup, so the network is checked first, and
                // offline clicks show the connection error without calling the server.
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    openSocialLink("website");
                } else {
                    MessageDialog.newInstance(R.string.error,
                            R.string.connection_error)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.ll_faqs:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnFAQ, null, getActivity());
                // The FAQ and the other fixed pages below open straight in a tab with an empty
                // title and no network check, so being offline shows up inside the tab.
                openUrlInTab("https://www.bank.example/personal/deposits/bank-with-ease/sb-faq.page", "");
                break;
            case R.id.ll_app_guide:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnMobileAppGuide, null, getActivity());
                // The guide URL also comes from the server, so it gets the same network check as
                // the website row.
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    openAppGuide();
                } else {
                    MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.ll_firmware_upgrade:
                // Firmware update is shown inside settings_container with the same slide
                // animations and a back stack entry.
                ChildWatchUpdateFragment childWatchUpdateFragment = new ChildWatchUpdateFragment();
                transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.settings_container,
                        childWatchUpdateFragment,
                        ChildWatchUpdateFragment.class.getSimpleName());
                transaction.addToBackStack(ChildWatchUpdateFragment.class.getSimpleName());
                transaction.commit();
                break;
            case R.id.ll_crediting_account:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnLinkePOSBkidsAccount, null, getActivity());
                openUrlInTab("https://www.bank.example/sbcreditingac", "");
                break;

            case R.id.ll_watch_manual:
                openUrlInTab("https://www.bank.example/personal/deposits/bank-with-ease/sb-faq.page#slideToN100DD", "");
                break;
            case R.id.ll_out_of_merchants:
                openUrlInTab("https://www.bank.example/sb-oos", "");
                break;
            case R.id.ll_posb_home:
                openUrlInTab("https://go.bank.example/homesb", "");
                break;
            case R.id.ll_dbs_paylah:
                openUrlInTab("https://go.bankgroup.example/sg-walletforteens4", "");
                break;
            case R.id.ll_allowance_stamp:
                openUrlInTab("https://www.bank.example/sbcreditingac", "");
                break;
            case R.id.ll_buy_watch:
                // Shows the activation dialog on this fragment's manager; it uses MessageDialog's
                // simple name as its tag.
                ActivateDialog activateDialog = new ActivateDialog();
                activateDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                break;
            case R.id.ll_apply_sb:
                openUrlInTab("https://www.bank.example/sbapp-apply","");
                break;
            case R.id.ll_about_watch:
                openUrlInTab("https://www.bank.example/personal/deposits/bank-with-ease/sb-faq.page#slideToN100C9", "");
                break;
            case R.id.ll_fb_community:
                openUrlInTab("https://go.bankgroup.example/parents-fb", "");
                break;
        }
    }

    /**
     * Continues the check started in setupView when the permission was missing. If the permission
     * was granted and hardware exists, the row is shown and the switch follows only whether the
     * stored id equals the username; fingerprintState is not consulted here. A denial, a platform
     * below M or missing hardware only tracks the not-supported page.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FINGERPRINT_IS_SUPPORTED) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintManager fingerprintManager =
                            (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                    if (fingerprintManager.isHardwareDetected()) {
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        // The permission is requested only from the branch of setupView where
                        // userProfile is non-null.
                        String email = userProfile.getUsername();
                        String savedFpId = PrefsStore.getInstance(getActivity()).getFpId();
                        if ((!TextUtils.isEmpty(savedFpId)) && (savedFpId.equals(email))) {
                            fingerprintSwitch.setChecked(true);
                        } else {
                            fingerprintSwitch.setChecked(false);
                        }
                    } else {
                        showTouchIdNotSupported();
                    }
                } else {
                    showTouchIdNotSupported();
                }
            } else {
                showTouchIdNotSupported();
            }
        }
    }
    /**
     * Cancelling setup unchecks the switch. If the listener is attached at that point, this runs
     * its disable branch, which sets DISABLED_STATE. RESULT_OK only shows a confirmation, since
     * the setup dialog handles storage itself. Code 1405 is the add-child request and re-tracks
     * the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FINGERPRINT_SETUP_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                fingerprintSwitch.setChecked(false);
            } else if (resultCode == Activity.RESULT_OK) {
                    MessageDialog.newInstance(R.string.smart_buddy, R.string.fingerprint_has_enabled)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        } else if (requestCode == 1405 && resultCode == Activity.RESULT_OK) {
            trackScreenView();
        }
    }

    /**
     * Fire-and-forget server logout with the stored token. Every callback is empty, so the outcome
     * and any error are ignored, and the subscription is not added to disposables, so it runs
     * apart from this fragment's lifecycle.
     */
    private void unregisterDevice() {
        // Read here before clearSessionAndExit blanks it; onPositive keeps that order.
        String token = PrefsStore.getInstance(getActivity()).getXToken();
        dataService.logout(token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Object>>() {
                    @Override
                    public void onComplete() {}
                    @Override
                    public void onSubscribe(Disposable disposable) {}
                    @Override
                    public void onNext(Response<Object> response) {}
                    @Override
                    public void onError(Throwable error) {}
                });
    }

    /**
     * Starts the login screen in a fresh task, using NEW_TASK with CLEAR_TASK so Back cannot
     * return to the signed-in screens, then finishes this activity. It then blanks the token, user
     * id, expiry time and allowance and resets the launcher badge to 0. The stored fingerprint id
     * and password are not touched here.
     */
    private void clearSessionAndExit() {
        Intent intent = new Intent(getActivity(), LogInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
        PrefsStore.getInstance(getActivity()).setXToken("");
        PrefsStore.getInstance(getActivity()).setUserId(0);
        PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(0L);
        PrefsStore.getInstance(getActivity()).setAllowance(null);
        ShortcutBadger.applyCount(getActivity(), 0);
    }

    /**
     * Reloads the screen's data; the hub calls it when a result comes back to this screen.
     */
    public void reload() {
        // Needs onCreateView to have set rootView first, because setupView looks up views inside
        // it.
        setupView(rootView);
    }

    /**
     * Picks one of two layouts. A non-null profile with userType 0 gets the full menu with
     * fingerprint, account, access logs, add child and firmware rows. A null profile or any other
     * userType hides those rows, shows the watch container and wires the shared rows. Before the
     * profile loads, the reduced layout shows; the profile-loaded broadcast later fetches the
     * profile and runs this again.
     */
    private void setupView(View view) {
        if (userProfile != null && userProfile.getUserType() ==0) {
            String email = userProfile.getUsername();
            // Below M there is no fingerprint API, so the row is hidden and the not-supported page
            // is tracked. Without the permission, a request is made and the result is handled in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheckFingerScan = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT);
                if (permissionCheckFingerScan == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManager fingerprintManager =
                            (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                    // A missing FingerprintManager or missing hardware hides the row instead of
                    // failing.
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        String savedFpId = PrefsStore.getInstance(getActivity()).getFpId();
                        // Switch state for each case: a stored id matching the username with state
                        // 0 or ENABLED gives on, while a match with DISABLED gives off. No match
                        // with ENABLED gives on, because setup is in progress; no match with state
                        // 0 or DISABLED gives off.
                        if ((!TextUtils.isEmpty(savedFpId)) && (savedFpId.equals(email))) {
                            if (fingerprintState == DISABLED_STATE) {
                                fingerprintSwitch.setChecked(false);
                            } else {
                                fingerprintSwitch.setChecked(true);
                            }
                        } else {
                            if (fingerprintState == ENABLED_STATE) {
                                fingerprintSwitch.setChecked(true);
                            } else {
                                fingerprintSwitch.setChecked(false);
                            }
                        }
                    } else {
                        fingerprintLayout.setVisibility(View.GONE);
                    }
                } else {
                    requestPermissions(new String[] {Manifest.permission.USE_FINGERPRINT}, FINGERPRINT_IS_SUPPORTED);
                }
            } else {
                fingerprintLayout.setVisibility(View.GONE);
                showTouchIdNotSupported();
            }
            // Refreshes the inherited child field so that access logs open for whichever child the
            // hub currently has selected.
            if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                child = ((ChildHubFragment) getParentFragment()).getSelectedChild();
            }
            view.findViewById(R.id.ll_buy_watch).setOnClickListener(this);
            view.findViewById(R.id.ll_apply_sb).setOnClickListener(this);
            view.findViewById(R.id.ll_user_account).setOnClickListener(this);
            view.findViewById(R.id.ll_log_out).setOnClickListener(this);
            view.findViewById(R.id.ll_access_logs).setOnClickListener(this);
            view.findViewById(R.id.llAddNewChild).setOnClickListener(this);
            view.findViewById(R.id.ll_feedback).setOnClickListener(this);
            view.findViewById(R.id.ll_faqs).setOnClickListener(this);
            view.findViewById(R.id.ll_app_guide).setOnClickListener(this);
            view.findViewById(R.id.ll_term_conditions).setOnClickListener(this);
            view.findViewById(R.id.ll_firmware_upgrade).setOnClickListener(this);
            view.findViewById(R.id.ll_website).setOnClickListener(this);
            view.findViewById(R.id.ll_crediting_account).setOnClickListener(this);
            view.findViewById(R.id.ll_watch_manual).setOnClickListener(this);
            view.findViewById(R.id.ll_out_of_merchants).setOnClickListener(this);
            view.findViewById(R.id.ll_posb_home).setOnClickListener(this);
            view.findViewById(R.id.ll_dbs_paylah).setOnClickListener(this);
            view.findViewById(R.id.ll_allowance_stamp).setOnClickListener(this);
            view.findViewById(R.id.ll_fb_community).setOnClickListener(this);
            view.findViewById(R.id.ll_about_watch).setOnClickListener(this);
        } else {
            // Reduced layout: the rows shared by both layouts keep their click handler, while the
            // fingerprint, account, access log, add child and firmware rows are hidden.
            view.findViewById(R.id.ll_buy_watch).setOnClickListener(this);
            view.findViewById(R.id.lb_profile).setVisibility(View.GONE);
            view.findViewById(R.id.ll_user_account).setVisibility(View.GONE);
            view.findViewById(R.id.ll_fingerprint).setVisibility(View.GONE);
            view.findViewById(R.id.ll_access_logs).setVisibility(View.GONE);
            view.findViewById(R.id.llAddNewChild).setVisibility(View.GONE);
            view.findViewById(R.id.ll_watch_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_firmware_upgrade).setVisibility(View.GONE);
            view.findViewById(R.id.txt_help).setOnClickListener(this);
            view.findViewById(R.id.ll_log_out).setOnClickListener(this);
            view.findViewById(R.id.ll_feedback).setOnClickListener(this);
            view.findViewById(R.id.ll_faqs).setOnClickListener(this);
            view.findViewById(R.id.ll_app_guide).setOnClickListener(this);
            view.findViewById(R.id.ll_term_conditions).setOnClickListener(this);
            view.findViewById(R.id.ll_website).setOnClickListener(this);
            view.findViewById(R.id.ll_crediting_account).setOnClickListener(this);
            view.findViewById(R.id.ll_watch_manual).setOnClickListener(this);
            view.findViewById(R.id.ll_out_of_merchants).setOnClickListener(this);
            view.findViewById(R.id.ll_posb_home).setOnClickListener(this);
            view.findViewById(R.id.ll_allowance_stamp).setOnClickListener(this);
            view.findViewById(R.id.ll_dbs_paylah).setOnClickListener(this);
            view.findViewById(R.id.ll_fb_community).setOnClickListener(this);
            view.findViewById(R.id.ll_about_watch).setOnClickListener(this);
            view.findViewById(R.id.ll_apply_sb).setOnClickListener(this);
        }
    }

    /**
     * Requesting social link based on type
     * type may be
     * website
     * facebook
     * linkedin
     * twitter
     * @param type the kind of link to request
     */
    private void openSocialLink(String type) {
        // Looks up a link of the given type from the server with the stored token, showing the
        // shared progress dialog while it waits. The type in the response body, not the argument,
        // decides the handling. "website" opens the web link. The "facebook" type opens the
        // Android link when CommonUtils finds the named package installed and the web link
        // otherwise. Any other type opens nothing, but onComplete still dismisses the dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        String token = PrefsStore.getInstance(getActivity()).getXToken();
        // A new observer is made for each call, but its success and error handling follow
        // guideObserver: header code 0 means success, and a nonzero code or a non-2xx status shows
        // a dialog.
        dataService.getCommunityHelp(token, type).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SocialLinks>>() {
                    @Override public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override public void onNext(Response<SocialLinks> response) {
                        if (response.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    SocialLinks socialLinks = response.body();
                                    if (socialLinks != null) {
                                        String section = socialLinks.getType();
                                        switch (section) {
                                            case "website":
                                                String url = socialLinks.getLink().getWebLink();
                                                openUrlInTab(url, getResources().getString(R.string.website));
                                                break;
                                            case "facebook":
                                                boolean isFacebookAppInstalled = CommonUtils.isPackageInstalled(getActivity(), "com.facebook.katana");
                                                if (isFacebookAppInstalled) {
                                                    url = socialLinks.getLink().getAndroidLink();
                                                } else {
                                                    url = socialLinks.getLink().getWebLink();
                                                }

                                                openUrlInTab(url, getResources().getString(R.string.website));
                                                break;
                                        }
                                    }
                                } else {
                                    MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    // Same classification as guideObserver. SocketTimeoutException is tested
                    // before the IOException branch, which would otherwise catch it, since
                    // IOException also covers the connect and unknown-host cases.
                    @Override public void onError(Throwable error) {
                        // Useful for UI to dismiss any indicators
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (error instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (error instanceof ConnectException || error instanceof UnknownHostException || error instanceof IOException) {
                            MessageDialog.newInstance(R.string.error,
                                    R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), error.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    // Dismisses after onNext has opened the tab or shown an error.
                    @Override public void onComplete() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * pendingGuide is set before subscribing so that guideObserver titles the tab as the guide.
     * The shared guideObserver field is reused, and its onSubscribe adds each new subscription to
     * disposables.
     */
    private void openAppGuide() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        pendingGuide = true;
        dataService.getUserGuide().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(guideObserver);
    }

    /**
     * Launches the URL in a Custom Tab on this activity. When no app can handle the intent,
     * ActivityNotFoundException is caught and a dialog asks the user to install a suitable app.
     */
    private void openUrlInTab(String url, String tabTitle) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        try {
            CustomTabsIntent customTabsIntent = builder.build();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            MessageDialog.newInstance(R.string.error, R.string.install_proper_app).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }
    /**
     * Only records the not-supported page for analytics; it does not change the layout.
     */
    private void showTouchIdNotSupported() {
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_touch_id_not_supported, null, false, getActivity());
                }
    /**
     * Skips tracking without a profile because the event needs the user id.
     */
    private void trackLogout() {
        if (userProfile == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackPageElement(PageName.my_app_logout, userProfile.getUserId(), getActivity());
    }

    /**
     * Public so the hub and restoreHomeScreen can record a settings view when this screen becomes
     * visible again.
     */
    public void trackScreenView() {
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_home, null, false, getActivity());
    }

    /**
     * Tracks the settings view unless the top of settings_container is a ChildProfileFragment in
     * new-child mode, which counts as a separate flow. A null manager or any other top fragment
     * still tracks.
     */
    public void restoreHomeScreen(FragmentManager fragmentManager) {
        if (fragmentManager != null && fragmentManager.findFragmentById(R.id.settings_container) instanceof ChildProfileFragment) {
            if (((ChildProfileFragment) fragmentManager.findFragmentById(R.id.settings_container)).isNewChildMode()) {
                return;
            }
        }
        this.trackScreenView();
    }

    /**
     * Selection changes need nothing here; the child is re-read from the hub each time setupView
     * runs.
     */
    @Override public void onChildSelected(Child child) {

    }

    /**
     * Registered only between onResume and onPause. A profile-loaded action fetches the profile
     * from the hub before rebuilding, so setupView can switch from the reduced to the full layout.
     * The schools and child-profile actions only rebuild with the profile already held.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED":
                    if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                        userProfile = ((ChildHubFragment) getParentFragment()).getUserProfile();
                    }
                    setupView(rootView);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SUPPORTED_SCHOOLS_LOADED":
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                            setupView(rootView);
                    break;
            }
        }
    };
}
