/*
 * Profile screen hosted in settings_container, whose user data comes from a ChildHubFragment two
 * levels up (the parent's parent). The username is edited in place: btn_edit first unlocks the
 * field, and a second tap validates the entry and sends it with updateUsername over an Rx call. On
 * success the new name is broadcast and saved to PrefsStore. Other buttons open change-password,
 * email change or activation, and account deletion. isEditing and toggleEditing work together:
 * toggleEditing picks its direction from isEditing but never changes it, so each caller sets the
 * flag itself afterwards. A local broadcast, registered only between onResume and onPause, makes
 * the screen reload the hub's profile.
 */
package com.renretia.smartbuddy.profile;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.model.user.UsernameRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.ui.account.DeleteAccountFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.login.ChangePasswordFragment;
import com.renretia.smartbuddy.login.EmailChangeDialog;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Profile account fragment
 */
public class UserAccountFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "a";
    private ImageView editButton;

    private View rootView;
    private SmartBuddyApi2 profileService;
    private UserProfile userProfile;
    private EditText usernameInput;
    private CompositeDisposable compositeDisposable;
    private GoogleApiClient googleApiClient;
    /**
     * True while the username field is unlocked and btn_edit shows the save icon.
     */
    private boolean isEditing;
    private CallbackManager facebookCallbackManager;
    private TextView changePasswordButton;
    private TextView setEmailButton;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Same one-second tap debounce as the confirm dialog, shared by every button on this screen.
     */
    private long lastClickTime = 0;
    private ProgressDialog progressDialog;
    /**
     * Reloads the form from the hub whenever the profile-loaded action arrives, so edits made on
     * other screens show up here.
     */
    private BroadcastReceiver profileLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED")) {
                loadProfile();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileService = ApiClientFactory.createService(SmartBuddyApi2.class);
        compositeDisposable = new CompositeDisposable();
        facebookCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the view exists because it only asks the fragment manager what sits in
        // settings_container, in order to record an analytics page view.
        updateSettingsView();

        rootView = inflater.inflate(R.layout.fragment_user_account, container, false);
        usernameInput = (EditText) rootView.findViewById(R.id.et_username);
        editButton = (ImageView) rootView.findViewById(R.id.btn_edit);
        changePasswordButton = (TextView) rootView.findViewById(R.id.btn_change_password);
        setEmailButton = (TextView) rootView.findViewById(R.id.btn_set_email);
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(R.string.edit_profile);

        // Must come after the findViewById calls, because loadProfile writes into usernameInput,
        // setEmailButton and changePasswordButton.
        loadProfile();
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_edit).setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        setEmailButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete_sb_account).setOnClickListener(this);

        WebView card_note = (WebView) rootView.findViewById(R.id.txt_card_note);
        card_note.setBackgroundColor(0x00000000);
        card_note.clearCache(true);
        card_note.loadUrl("file:///android_asset/user_profile_note.html");

        // A 15-character cap in the field; saveUsername separately requires at least 5, so a valid
        // name is 5 to 15 characters.
        AppUtils.getInstance().setMaxLength(usernameInput, 15);

        // The keyboard listener is built against the grandparent, and it is attached and detached
        // in onResume and onPause.
        if (getParentFragment() != null) {
            layoutListener = AppUtils.getInstance().createKeyboardListener(rootView, getParentFragment().getParentFragment());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * Google sign in configuration
         */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to the activity and reports
        // failures to onConnectionFailed. onPause undoes this with stopAutoManage and disconnect.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage((FragmentActivity) getActivity(), this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the listener is attached only while this screen
        // is in the foreground.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileLoadedReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileLoadedReceiver);

        if (googleApiClient != null) {
            googleApiClient.stopAutoManage((FragmentActivity) getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        int anim = enter ? R.animator.slide_in_left : R.animator.slide_out_left;

        Animator animator = AnimatorInflater.loadAnimator(getActivity(), anim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When this screen slides out of a ChildHubFragment, the hub's bottom navigation
                // is shown again once the animation ends.
                if (!enter && getParentFragment() != null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                    ((ChildHubFragment) getParentFragment().getParentFragment()).setBottomNavVisible(true);
                }
            }


            @Override
            public void onAnimationStart(Animator animator) {

            }
        });
        return animator;
    }

    @Override
    public void onStop() {
        // clear() cancels any username request still running without closing the container, so
        // onDestroy can still dispose it. The progress dialog is dropped here so it cannot outlive
        // the visible screen.
        compositeDisposable.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        compositeDisposable.dispose();
        super.onDestroy();
        // Facebook results come in through onActivityResult, which passes them to this
        // CallbackManager, and this call detaches it when the fragment is destroyed.
        LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 300 shows the change-password entry again. Every
        // result also records the page view again.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            changePasswordButton.setVisibility(View.VISIBLE);
        }
        updateSettingsView();
    }

    /**
     * Reads isEditing to decide the direction but leaves it unchanged: false leads to unlock,
     * focus, save icon and cursor at the end, true leads to lock and edit icon. Callers set
     * isEditing themselves after the call.
     */
    private void toggleEditing() {
        if (isEditing) {
            usernameInput.setEnabled(false);
            editButton.setBackgroundResource(R.drawable.ic_edit_profile);
        } else {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_username, null, false, getActivity());
            usernameInput.setEnabled(true);
            usernameInput.requestFocus();
            editButton.setBackgroundResource(R.drawable.ic_save);
            usernameInput.setSelection(usernameInput.getText().length());
        }
    }

    /**
     * Drops unsaved text by restoring the profile's username, then locks the field. It does
     * nothing when the user is not editing.
     */
    private void exitEditing() {
        if (isEditing) {
            if (userProfile != null) {
                usernameInput.setText(userProfile.getUsername());
            }
            toggleEditing();
            isEditing = false;
        }
    }

    /**
     * Forces the field into editing mode whatever its state: with the flag false, toggleEditing
     * takes the unlock branch, and the flag is then set to true. After a failed save this leaves
     * the typed name in place for another try.
     */
    private void resetEditing() {
        isEditing = false;
        toggleEditing();
        isEditing = true;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the debounce check, so even a tap that gets ignored closes
        // it.
        CommonUtils.hideKeyboard(v);

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            // btn_edit works as both "edit" and "save": saveUsername only unlocks the field when
            // it is not yet editing.
            case R.id.btn_edit:
                saveUsername();
                break;
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_change_password:
                // Pending username edits are dropped before leaving for another screen.
                exitEditing();

                ChangePasswordFragment newFragment = new ChangePasswordFragment();
                newFragment.setTargetFragment(UserAccountFragment.this, 1405);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.settings_container, newFragment, ChangePasswordFragment.class.getSimpleName());
                transaction.addToBackStack(ChangePasswordFragment.class.getSimpleName());
                transaction.commit();
                break;
            case R.id.btn_set_email:
                exitEditing();
                openEmailChange();
                break;
            case R.id.btn_delete_sb_account:
                // Opens the delete-account screen on top of this one in the same container, with
                // the same slide animations as change password.
                DeleteAccountFragment deleteAccountFragment = DeleteAccountFragment.newInstance();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                ft.add(R.id.settings_container, deleteAccountFragment, ChangePasswordFragment.class.getSimpleName());
                ft.addToBackStack(DeleteAccountFragment.class.getSimpleName());
                ft.commit();
            default:

        }

    }

    /**
     * Chooses one of three routes from the profile. If an activation is pending and its attempts
     * are used up, dialog 102 opens. If attempts remain, the activation screen opens on the hub.
     * With no activation info, dialog 102 opens when an email exists and dialog 101 when none
     * does. A null profile does nothing.
     */
    private void openEmailChange() {
        if (userProfile == null) {
            return;
        }
        if (userProfile.getActivationInfo() != null) {
            // Example: 2 attempts used of a maximum of 5 gives 2 < 5, so the activation screen
            // opens with 5 - 2 = 3 attempts left. With 5 of 5 used, the limit dialog opens
            // instead.
            long intervalTimes = userProfile.getActivationInfo().getAttemptCount();

            // activation request limit reached, show the warning
            if (intervalTimes >= userProfile.getActivationInfo().getMaxAttempts()) {
                EmailChangeDialog emailChangeDialog = EmailChangeDialog.newInstance(102);
                emailChangeDialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
            } else {
                // open activation fragment with email
                Fragment activationFragment = null;
                Long interval = userProfile.getActivationInfo().getMaxAttempts() - intervalTimes;

                // 301 is passed when the profile has no email yet and 302 when it already has one.
                // In both cases the pending email from the activation info is forwarded.
                if (TextUtils.isEmpty(userProfile.getEmail())) {
                    activationFragment = UserActivationFragment.newInstance(301, null, userProfile.getActivationInfo().getPendingEmail(), null, interval);
                } else {
                    activationFragment = UserActivationFragment.newInstance(302, null, userProfile.getActivationInfo().getPendingEmail(), null, interval);
                }

                // The activation screen's result goes to the hub rather than to this fragment,
                // which matches the hub calling reload() on this screen.
                if (getParentFragment() != null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                    activationFragment.setTargetFragment(getParentFragment().getParentFragment(), 1405);
                }

                // The transaction runs on the hub's own fragment manager and adds to
                // main_container, so the activation screen covers the whole hub and not just the
                // settings area.
                FragmentTransaction hubTransaction = getParentFragment().getParentFragment().getFragmentManager().beginTransaction();
                hubTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                hubTransaction.add(R.id.main_container, activationFragment, UserActivationFragment.class.getSimpleName());
                hubTransaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                hubTransaction.commit();
            }
        } else {
            if (!TextUtils.isEmpty(userProfile.getEmail())) {
                EmailChangeDialog emailChangeDialog = EmailChangeDialog.newInstance(102);
                emailChangeDialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
            } else {

                // Only the no-email dialog 101 sends its result back to this fragment, with
                // request code 0.
                EmailChangeDialog emailChangeDialog = EmailChangeDialog.newInstance(101);
                emailChangeDialog.setTargetFragment(UserAccountFragment.this, 0);
                emailChangeDialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
            }
        }
    }

    /**
     * On the first tap it only unlocks the field. Otherwise it checks the length and then the
     * characters, showing an error and staying in editing mode on failure. It then sends a request
     * only when the name differs from the hub's profile.
     */
    private void saveUsername() {
        if (!isEditing) {
            toggleEditing();
            isEditing = true;
            return;
        }

        String newUsername = usernameInput.getText().toString();

        // Example: "abc" has 3 characters, fewer than 5, so the minimum-length error is shown and
        // nothing is sent.
        if (newUsername.length() < 5) {
            MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.username_contains_min_characters_at_least, 5)).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }


        // Any character outside ASCII letters and digits fails the check: "john_doe" is rejected
        // for "_", and "john2024" passes.
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        boolean hasSpecialChar = p.matcher(usernameInput.getText().toString()).find();
        if (hasSpecialChar) {
            MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.username_validation)).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }

        UserProfile profile = null;

        // The new name is compared with the hub's current profile, not with the userProfile field
        // cached by loadProfile.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            profile = ((ChildHubFragment) getParentFragment().getParentFragment()).getUserProfile();
        }

        // An unchanged name, or no hub profile at all, just locks the field again without a
        // network call. Offline, the field stays unlocked with the typed text kept.
        if (profile != null && !profile.getUsername().equals(newUsername)) {
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                updateUsername(newUsername);
            } else {
                resetEditing();
                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        } else {
            toggleEditing();
            isEditing = false;
        }
    }

    /**
     * A progress dialog stays up from the request until onError or onComplete. Work runs on the io
     * scheduler and results come back on the main thread, so views can be touched in the
     * callbacks.
     */
    private void updateUsername(final String newUsername) {
        showProgress();
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        UsernameRequest username = new UsernameRequest(newUsername);

        profileService.updateUsername(xToken, username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the disposable lets onStop cancel the request, so no
                        // callback reaches a stopped fragment.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        // HTTP 200 alone does not mean success: the outcome is read from the
                        // response headers through ApiError, and error code 0 is the only success.
                        // A 200 whose headers give no ApiError changes nothing on screen.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            ApiError error = ApiError.fromResponse(response.headers());

                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_username_success, null, false, getActivity());
                                    // Other screens listening for this local action get the new
                                    // name without reloading the profile.
                                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_USER_NAME", newUsername);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                    PrefsStore.getInstance(getActivity()).setUsername(newUsername);

                                    // A remembered login name is replaced only when one is already
                                    // stored, so choosing not to be remembered stays in effect.
                                    if (!PrefsStore.getInstance(getActivity()).getRememberedUsername().isEmpty()) {
                                        PrefsStore.getInstance(getActivity()).setRememberedUsername(newUsername);
                                    }
                                    MessageDialog.newInstance("", getString(R.string.update_username_successful)).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    toggleEditing();
                                    isEditing = false;
                                } else {
                                    // A server-reported failure leaves the field unlocked with the
                                    // rejected text and shows the server's code and message.
                                    resetEditing();

                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            resetEditing();

                            // Any status other than 200 shows a generic unavailable message that
                            // includes the status code.
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Progress is hidden in both terminal callbacks because onNext never hides
                        // it. Dialogs shown from onNext appear while the progress dialog is still
                        // up.
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    private void handleError(Throwable e) {
        // The order matters because SocketTimeoutException, ConnectException and
        // UnknownHostException are all IOException subclasses. A timeout must be tested first to
        // get its own message, and the other network failures fall into the shared connection
        // error.
        if (e instanceof SocketTimeoutException) {
            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        } else {
            // Anything that is not an I/O failure shows the exception's own message under the
            // generic error title.
            MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress() {
        // A new dialog is built only when none is showing, so repeated calls do not stack several
        // spinners.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Reloads the screen's data; the hub calls it when a result comes back to this screen.
     */
    public void reload() {
        loadProfile();
    }

    /**
     * The hub's profile is the source of truth. Without a hub ancestor, the previously cached
     * userProfile is redrawn unchanged, and if there is none the views keep what they had.
     */
    private void loadProfile() {
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            userProfile = ((ChildHubFragment) getParentFragment().getParentFragment()).getUserProfile();
        }

        if (userProfile != null) {
            usernameInput.setText(userProfile.getUsername());

            // An empty email leaves the button's label from the layout in place, which keeps it
            // usable as a "set email" prompt.
            if (!TextUtils.isEmpty(userProfile.getEmail())) {
                setEmailButton.setText(userProfile.getEmail());
            }

            // Social-login accounts have no password to change, so the entry is hidden for them.
            if (userProfile.getLoginInfo().isSocialLogin()) {
                changePasswordButton.setVisibility(View.GONE);
            } else {
                changePasswordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A page view is recorded only when this screen's class is the fragment currently in
     * settings_container, so calls made while another screen covers it are not counted.
     */
    public void updateSettingsView() {
        if (getFragmentManager() != null) {
            Fragment f = getFragmentManager().findFragmentById(R.id.settings_container);
            if (f instanceof UserAccountFragment) {
                AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile, null, false, getActivity());
            }
        }
    }

    /**
     * Required by enableAutoManage, and connection failures are ignored here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
