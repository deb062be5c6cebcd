/*
 * Lets a parent turn on login for a child or change the child's password, then sends the new
 * credentials to the server. The arguments carry the existing login name, the child and a token;
 * an empty name means create mode (checkbox unchecked, account fields hidden), otherwise the
 * checkbox and username are locked and the password is changed. A submit click is debounced and
 * validated, then an RxJava chain fetches an RSA public key, encrypts the password and posts
 * ChildAccountSettings, with resultObserver handling the outcome on the main thread. The password
 * lives in the shared passwordChars array: validatePassword fills it, validateConfirmPassword
 * compares against it, encryption reads it, and the offline and result paths blank it.
 */
package com.renretia.smartbuddy.childaccess;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.password.PasswordValidator;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.Credentials;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.child.profile.ChildAccountSettings;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

import retrofit2.Response;

public class ChildAccessFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Inflated layout, kept so initViews can find views and onDestroyView can hide the keyboard
     * from it.
     */
    private View rootView;

    /**
     * Child's existing login name from the arguments; null or empty selects create mode, and it
     * also decides the changePassword flag, the button text and which analytics page is logged.
     */
    private String username;

    /**
     * Passed along with the child's id to updateChildAccountLogin.
     */
    private String accessToken;

    /**
     * Created in initViews; sends the child's account settings once the password is encrypted.
     */
    private SmartBuddyApi accountService;

    /**
     * Created in initViews; fetches the RSA public key that starts the submit chain.
     */
    private SmartBuddyApi2 childService;

    private Child child;

    private LinearLayout accountContainer;

    private CheckBox accessCheckBox;

    private EditText usernameField;

    private EditText passwordField;

    private EditText confirmPasswordField;

    private TextView noteText;

    private ImageView clockImage;

    private Button submitButton;

    private ProgressDialog progressDialog;

    /**
     * Holds the subscription handed to resultObserver.onSubscribe, so leaving the view can cancel
     * an in-flight request.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Password copy kept as a char array so it can be overwritten with spaces after use instead of
     * lingering as a String.
     */
    private char[] passwordChars;

    /**
     * elapsedRealtime of the last accepted click, used for the one-second debounce in onClick.
     */
    private long lastClickTime = 0;

    /**
     * The argument keys written here must match the ones onCreate reads back.
     */
    public static ChildAccessFragment newInstance(String username, Child child, String accessToken) {
        ChildAccessFragment fragment = new ChildAccessFragment();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_USERNAME", username);
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        args.putString("com.nets.smartbuddy.args.ARG_X_TOKEN", accessToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields stay null; TextUtils.isEmpty treats a null username as
        // empty, so the screen then behaves as create mode.
        if (getArguments() != null) {
            username = getArguments().getString("com.nets.smartbuddy.args.ARG_USERNAME");
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            accessToken = getArguments().getString("com.nets.smartbuddy.args.ARG_X_TOKEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_child_profile_access, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(R.string.child_access_title);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        childService = ApiClientFactory.createService(SmartBuddyApi2.class);
        accountService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // Not cancelable so the user cannot dismiss it mid-request; onNext, onError and
        // onDestroyView are where it gets dismissed.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        accessCheckBox = (CheckBox) rootView.findViewById(R.id.ckb_is_allow_login);
        accountContainer = (LinearLayout) rootView.findViewById(R.id.ll_container_account);
        usernameField = (EditText) rootView.findViewById(R.id.edt_username);
        passwordField = (EditText) rootView.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.edt_confirm_password);
        noteText = (TextView) rootView.findViewById(R.id.txt_note);
        clockImage = (ImageView) rootView.findViewById(R.id.img_clock);
        setHints();
        submitButton = (Button) rootView.findViewById(R.id.btn_button);
        submitButton.setOnClickListener(this);
        // Create mode starts with login off and the account fields hidden; change mode forces the
        // checkbox on and disabled and fills in a read-only username.
        if (TextUtils.isEmpty(username)) {
            accessCheckBox.setChecked(false);
            accountContainer.setVisibility(View.GONE);
            clockImage.setVisibility(View.GONE);
        } else {
            accessCheckBox.setChecked(true);
            accessCheckBox.setEnabled(false);
            accountContainer.setVisibility(View.VISIBLE);
            usernameField.setText(username);
            clockImage.setVisibility(View.VISIBLE);
            usernameField.setEnabled(false);
        }
        // Attached only after the initial setChecked call, because setChecked notifies a
        // registered listener and would otherwise run onCheckedChanged and log analytics twice.
        accessCheckBox.setOnCheckedChangeListener(this);
        trackAccessToggle();
        // The root view must be focusable and hold focus to receive key events; back is handled on
        // key-up only, and every other event returns false so normal handling continues.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    goBack();
                    return true;
                }
                return false;
            }
        });
    }

    private void setHints() {
        usernameField.setHint(getActivity().getResources().getString(R.string.username).toUpperCase());
        passwordField.setHint(getActivity().getResources().getString(R.string.password).toUpperCase());
        confirmPasswordField.setHint(getActivity().getResources().getString(R.string.confirm_password).toUpperCase());

        String noteString = getActivity().getResources().getString(R.string.note_child_access);
        // Passes the range 0 to 5 of the note string to AppUtils.boldRange, which puts the result
        // into noteText.
        AppUtils.getInstance().boldRange(noteString, 0, 5, noteText);
    }

    private void goBack() {
        getFragmentManager().popBackStack();
    }

    private boolean validateUsername() {
        // Fewer than five characters fails, e.g. "abcd" (4) is rejected while "abcde" passes; the
        // same 5 is formatted into the message.
        if (usernameField.getText().toString().length() < 5) {
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.username_contains_min_characters_at_least, 5))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            usernameField.requestFocus();
            return false;
        }

        // Any character outside ASCII letters and digits fails, e.g. "kid_01" is rejected for the
        // underscore; empty input was already caught by the length check.
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        boolean hasSpecialChar = p.matcher(usernameField.getText().toString()).find();
        if (hasSpecialChar) {
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.username_validation))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            usernameField.requestFocus();
            return false;
        }

        return true;
    }

    private boolean validatePassword() {
        // The char copy happens only after the validator passes, so a rejected password leaves
        // passwordChars as it was; the validator shows its own messages through the fragment
        // manager.
        int passwordSize = passwordField.length();
        PasswordValidator passwordValidator = new PasswordValidator(getFragmentManager());
        if (!passwordValidator.validate(passwordField.getText().toString())) {
            passwordField.requestFocus();
            return false;
        }
        passwordChars = new char[passwordSize];
        // Copies the Editable's characters straight into the array; passwordSize was read from the
        // same field, so the bounds match.
        passwordField.getText().getChars(0, passwordSize, passwordChars, 0);
        return true;
    }

    public boolean validateConfirmPassword() {
        int confirmSize = confirmPasswordField.length();
        char[] confirmPasswordChars = new char[confirmSize];
        confirmPasswordField.getText().getChars(0, confirmSize, confirmPasswordChars, 0);
        // Arrays.equals checks length and every character, e.g. "abc123" against "abc12" fails on
        // length; the confirm copy is blanked in both branches.
        if (!Arrays.equals(passwordChars, confirmPasswordChars)) {
            Arrays.fill(confirmPasswordChars, ' ');
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.confirm_password_not_match))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            confirmPasswordField.requestFocus();
            return false;
        }
        Arrays.fill(confirmPasswordChars, ' ');
        return true;
    }

    // Encrypts the password with the received public key and sends the child's access settings.
    private Function<Response<RsaPublicKey>, Observable<Response<SyncRecord>>>
            submitObserverFunction = new Function<Response<RsaPublicKey>, Observable<Response<SyncRecord>>>() {
                @Override
                public Observable<Response<SyncRecord>>
                apply(Response<RsaPublicKey> publicKeyResponse) throws Exception {
                    // Any HTTP code other than 200 becomes an exception with the code in its
                    // message; whatever is thrown here ends the chain in resultObserver.onError.
                    if (publicKeyResponse.code() != 200) {
                        throw new Exception(getResources().getString(
                                R.string.service_temporarily_unavailable, publicKeyResponse.code()));
                    }
                    // The status comes from response headers: missing headers count as
                    // unparseable, and a nonzero code becomes a GeneralException so onError can
                    // show the code alongside the server text.
                    ApiError error = ApiError.fromResponse(publicKeyResponse.headers());
                    Credentials credentials = new Credentials();
                    if (error == null) {
                        throw new Exception("Cannot parse response");
                    } else {
                        int errorCode = error.getErrorCode();
                        if (errorCode != 0) {
                            throw new GeneralException(errorCode, error.getErrorMessage());
                        } else {
                            RsaPublicKey publicKey = publicKeyResponse.body();
                            if (publicKey != null) {
                                credentials.setUserName(usernameField.getText().toString());
                                // The password chars are encrypted with the key's modulus and
                                // exponent, so the plain password is never placed in the request.
                                credentials.setPassword(CommonUtils.rsaEncryptChars(publicKey.getModulus(),
                                        publicKey.getExponent(), passwordChars));
                            } else {
                                throw new Exception("Cannot parse response");
                            }
                        }
                    }
                    // The returned observable is subscribed by flatMap, so the settings request
                    // runs on the same io thread right after the key arrives.
                    return accountService.updateChildAccountLogin(child.getId(), accessToken,
                            buildProfileUpdate(credentials));
                }
            };

    /**
     * allowLogin is always 1; changePassword is 0 when no username existed (first-time access) and
     * 1 when one did (password change).
     */
    public ChildAccountSettings buildProfileUpdate(Credentials credentials) {
        ChildAccountSettings childProfile = new ChildAccountSettings();
        childProfile.setAllowLogin(1);
        if (TextUtils.isEmpty(username)) {
            childProfile.setChangePassword(0);
        } else {
            childProfile.setChangePassword(1);
        }
        childProfile.setAccount(credentials);
        return childProfile;
    }

    /**
     * Expects validatePassword to have filled passwordChars; onClick only calls this after all
     * three validators pass.
     */
    public void submit() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            progressDialog.show();
            Observable<Response<SyncRecord>> mObservable = null;
            // update password...
            if (getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) != null && ((ChildHubFragment)getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName())).getUserProfile() != null) {
                // subscribeOn moves both network calls to the io scheduler and observeOn returns
                // results to the main thread, so resultObserver can touch views directly.
                mObservable = childService.getPublicKey(new ActivateRequest(((ChildHubFragment)getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName())).getUserProfile().getUserId()))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .flatMap(submitObserverFunction)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                mObservable.subscribe(resultObserver);
            } else {
                progressDialog.dismiss();
            }
        } else {
            // Offline: the password copy is blanked and an error shown without starting any
            // request.
            Arrays.fill(passwordChars, ' ');
            MessageDialog.newInstance(getString(R.string.error),
                    getResources().getString(R.string.connection_error))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(v);
        // The keyboard is hidden first, then any click within 1000 ms of the last accepted one is
        // dropped, e.g. a second tap 600 ms later does nothing.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.btn_button:
                // Short-circuit order matters: each validator shows its own dialog and stops the
                // chain, and validatePassword must run before validateConfirmPassword because the
                // latter compares against passwordChars.
                if (validateUsername() && validatePassword() && validateConfirmPassword()) {
                    submit();
                }
                break;
            default:break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the checkbox itself rather than isChecked, which holds the same value; the button
        // text follows create or change mode, and analytics is logged on every toggle.
        if (accessCheckBox.isChecked()) {
            accountContainer.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(username)) {
                submitButton.setText(getString(R.string.create_access));
            } else {
                submitButton.setText(getString(R.string.change_password));
            }
        } else {
            accountContainer.setVisibility(View.GONE);
        }
        trackAccessToggle();
    }

    /**
     * Receives the settings response or any error raised along the chain, including exceptions
     * thrown in submitObserverFunction.
     */
    private io.reactivex.Observer<Response<SyncRecord>> resultObserver = new io.reactivex.Observer<Response<SyncRecord>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // Registering here lets onDestroyView and onDestroy cancel the request before it
            // completes.
            disposables.add(d);
        }

        @Override
        public void onNext(Response<SyncRecord> tResponse) {
            // Success needs HTTP 200, a header error code of 0 and a non-null body; if the header
            // status cannot be parsed, nothing is shown and only the progress dialog is dismissed.
            if (tResponse.code() == 200) {
                ApiError error = ApiError.fromResponse(tResponse.headers());
                if (error != null) {
                    if (error.getErrorCode() == 0) {
                        SyncRecord syncRecord = tResponse.body();
                        if (syncRecord != null) {
                            trackAccessSaved();
                            // Broadcasts the new username locally so listeners can pick up the
                            // created or updated login.
                            Intent intent = new Intent("com.nets.smartbuddy.args.ARG_ACCOUNT_SUCCESS");
                            intent.putExtra("com.nets.smartbuddy.args.ARG_USER_NAME", usernameField.getText().toString());
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                                @Override
                                public void onNeutral(DialogFragment dialogFragment) {
                                    // The neutral button pops this screen; the null check covers a
                                    // fragment that has been detached by the time the dialog is
                                    // answered.
                                    if (getFragmentManager() != null) {
                                        getFragmentManager().popBackStack();
                                    }
                                }

                                @Override
                                public void onNegative(DialogFragment dialogFragment) {

                                }

                                @Override
                                public void onPositive(DialogFragment dialogFragment) {

                                }
                            };
                            MessageDialog messageDialog = MessageDialog.newInstance(R.string.smart_buddy, R.string.child_access_settings_success);
                            messageDialog.setCancelable(false);
                            messageDialog.setListener(listener);
                            messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    } else if (error.getErrorCode() == 5074) {
                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error),
                                getString(R.string.different_from_five_previous_passwords))
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else {
                        // For code 3000 the server message is searched for "userName" or
                        // "password" to focus the matching field before the message is shown.
                        if (error.getErrorCode() == 3000) {
                            if(!TextUtils.isEmpty(error.getErrorMessage())) {
                                if (error.getErrorMessage().contains("userName")) {
                                    usernameField.requestFocus();
                                } else if (error.getErrorMessage().contains("password")) {
                                    passwordField.requestFocus();
                                }
                            }
                        }
                        MessageDialog.newInstance(error.getErrorCode(),
                                getString(R.string.error), error.getErrorMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            } else {
                MessageDialog.newInstance(getString(R.string.error),
                        getString(R.string.service_temporarily_unavailable, tResponse.code()))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
            // Reached on every onNext path, so the progress dialog never stays up after a
            // response.
            progressDialog.dismiss();
        }

        @Override
        public void onError(Throwable e) {
            // On any failure the password copy is blanked and both password fields are emptied, so
            // the user must retype them.
            Arrays.fill(passwordChars, ' ');
            passwordField.getText().clear();
            confirmPasswordField.getText().clear();
            progressDialog.dismiss();
            if (e instanceof GeneralException) {
                MessageDialog.newInstance(((GeneralException) e).getErrorCode(), getString(R.string.error),
                        e.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191, R.string.error,
                        R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException || e instanceof java.net.UnknownHostException || e instanceof IOException) {
                MessageDialog.newInstance(R.string.error,
                        R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error),
                        e.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        @Override
        public void onComplete() {
            // RxJava does not call onComplete after onError, so this path clears the password
            // separately from onError.
            Arrays.fill(passwordChars, ' ');
            passwordField.getText().clear();
            confirmPasswordField.getText().clear();
        }
    };

    @Override
    public void onDestroy() {
        // dispose makes the container reject later additions, which is fine once the fragment is
        // being destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // clear cancels pending work but leaves the container usable if the view is recreated
        // while the fragment survives.
        disposables.clear();
        CommonUtils.hideKeyboard(rootView);
        super.onDestroyView();
        // The target fragment is told RESULT_OK with request code 1405 on every view teardown,
        // whether or not anything was saved.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    /**
     * In create mode the page logged follows the checkbox (on with an access-on event, off with
     * none); in change mode the on page is always logged with a change event.
     */
    private void trackAccessToggle() {
        if (TextUtils.isEmpty(username)) {
            if (accessCheckBox.isChecked()) {
                // on
                AnalyticsTracker.getInstance().trackPage(PageName.child_profile_edit_access_on,
                        PageName.ChildAccessEvent.CHILD_ACCESS_ON.getValue(), getActivity());
            } else {
                // off
                AnalyticsTracker.getInstance().trackPage(PageName.child_profile_edit_access_off,
                        null, getActivity());
            }
        } else {
            AnalyticsTracker.getInstance().trackPage(PageName.child_profile_edit_access_on,
                    PageName.ChildAccessEvent.CHILD_ACCESS_CHANGE.getValue(), getActivity());
        }

    }

    /**
     * Called only from the success branch of onNext, after the server confirms the save.
     */
    private void trackAccessSaved() {
        AnalyticsTracker.getInstance().trackPage(PageName.child_profile_edit_access_saved,
                null,
                getActivity());
    }

}
