/*
 * Asks for the current password to confirm changing the account email to the address passed to
 * newInstance. On confirm, onClick checks the field through isPasswordValid, which copies the text
 * into the password char array, and then calls changeEmail. changeEmail chains two calls with
 * flatMap: it fetches an RSA public key for the user in userProfile, encrypts the password with it
 * and posts a ChangeEmailRequest. Success broadcasts the new email locally and opens
 * UserActivationFragment. userProfile is read in onCreate from the grandparent fragment, so the
 * dialog must sit under ChildHubFragment for changeEmail to work.
 */
package com.renretia.smartbuddy.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.ChangeEmailRequest;
import com.renretia.smartbuddy.model.user.EmailChangeResponse;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import retrofit2.Response;

public class PasswordVerificationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the new email and onCreate reads it back.
     */
    private static final String ARG_EMAIL = "com.nets.smartbuddy.args.ARG_EMAIL";

    /**
     * The new address; it goes into the ChangeEmailRequest, the update broadcast and
     * UserActivationFragment.
     */
    private String email;
    /**
     * Held as a char array instead of a String so it can be overwritten with spaces after use;
     * isPasswordValid fills it, and the flatMap step in changeEmail reads it on the IO thread.
     */
    private char[] password;
    /**
     * Stays null unless the grandparent fragment is ChildHubFragment; changeEmail calls getUserId
     * on it.
     */
    private UserProfile userProfile;

    private EditText passwordField;
    private ProgressDialog progressDialog;

    private SmartBuddyApi2 service;
    /**
     * Holds the request's subscription so onStop can cancel it.
     */
    private CompositeDisposable disposables;

    /**
     * Stores the email in the arguments so it survives the framework re-creating the dialog.
     */
    public static PasswordVerificationDialog newInstance(String email) {
        PasswordVerificationDialog fragment = new PasswordVerificationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records a page view for this screen each time the dialog is created.
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_email_password, null, false, getActivity());

        service = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();

        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
        }

        // Both levels are checked because getParentFragment returns null for a fragment that is
        // not nested; the profile is taken only from a ChildHubFragment two levels up.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
            if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                userProfile = ((ChildHubFragment) getParentFragment().getParentFragment()).getUserProfile();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_password_verification, null);

        passwordField = root.findViewById(R.id.et_password);

        root.findViewById(R.id.btn_confirm).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);

        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setView(root)
            .create();

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame; the window is checked for null before use.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    @Override
    public void onStop() {
        // Cancels a pending request so its observer does not run against a stopped dialog, and
        // dismisses the progress dialog so its window is not left attached.
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After dispose, any new subscription added to the container is disposed at once.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard for either button before the dialog acts.
        CommonUtils.hideKeyboard(v);

        switch (v.getId()) {
            case R.id.btn_cancel:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancel_email, null, getActivity());
                dismiss();
                break;
            case R.id.btn_confirm:
                // isPasswordValid fills password as a side effect, so it must run before
                // changeEmail reads it.
                if (isPasswordValid()) {
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        changeEmail();
                    } else {
                        // changeEmail will not run, so the copied password is wiped here instead
                        // of in the observer.
                        Arrays.fill(password, ' ');
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
                break;
        }
    }

    private boolean isPasswordValid() {
        // Reads the length and characters from the Editable directly, so the password never
        // becomes a String; for input abc, passwordLen is 3 and password becomes a three-element
        // array.
        int passwordLen = passwordField.length();
        if (passwordLen > 0) {
            password = new char[passwordLen];
            passwordField.getText().getChars(0, passwordLen, password, 0);
            CommonUtils.setInputTint(passwordField, getActivity(), true);
            return true;
        } else {
            // An empty field shows an error dialog and marks the field through setInputTint with
            // false; password is left as it was.
            MessageDialog.newInstance(R.string.error, R.string.please_enter_password).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(passwordField, getActivity(), false);
            return false;
        }
    }

    /**
     * Chains the public key fetch and the email change with flatMap, so the second request is made
     * only after a usable key arrives, and any exception thrown inside apply ends the chain in
     * onError.
     */
    private void changeEmail() {
        // Reuses a progress dialog already on screen rather than showing another.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Both the key request and the flatMap step run on the IO thread, so the RSA encryption
        // and the PrefsStore read happen off the main thread.
        service.getPublicKey(new ActivateRequest(userProfile.getUserId()))
            .subscribeOn(Schedulers.io())
            .flatMap(new Function<Response<RsaPublicKey>, io.reactivex.Observable<Response<EmailChangeResponse>>>() {
                @Override
                public io.reactivex.Observable<Response<EmailChangeResponse>> apply(Response<RsaPublicKey> response) throws Exception {
                    // Three failure paths end in onError: a non-2xx reply carries its HTTP status
                    // in the message, a missing error header or empty body gives Cannot parse
                    // response, and a nonzero header code becomes a GeneralException with that
                    // code and message.
                    if (response.isSuccessful()) {
                        ApiError error = ApiError.fromResponse(response.headers());
                        if (error != null) {

                            if (error.getErrorCode() == 0) {
                                RsaPublicKey publicKey = response.body();
                                if (publicKey != null) {
                                    // The password chars are encrypted with the server's modulus
                                    // and exponent, and only the resulting string is sent.
                                    String encodedPass = CommonUtils.rsaEncryptChars(publicKey.getModulus(),
                                        publicKey.getExponent(), password);
                                    String xToken = PrefsStore.getInstance(getActivity()).getXToken();
                                    ChangeEmailRequest request = new ChangeEmailRequest(email, encodedPass);
                                    return service.changeEmail(xToken, request);
                                } else {
                                    throw new Exception("Cannot parse response");
                                }
                            } else {
                                throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                            }

                        } else {
                            throw new Exception("Cannot parse response");
                        }
                    } else {
                        throw new Exception(getString(R.string.service_temporarily_unavailable, response.code()));
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new io.reactivex.Observer<Response<EmailChangeResponse>>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    disposables.add(disposable);
                }

                @Override
                public void onNext(Response<EmailChangeResponse> response) {
                    // Only status 200 counts as success here; any other code, for example 201,
                    // shows the service_temporarily_unavailable message with that code.
                    if (response.code() == 200) {
                        ApiError apiError = ApiError.fromResponse(response.headers());
                        if (apiError != null) {
                            if (apiError.getErrorCode() == 0) {
                                EmailChangeResponse emailChangeResponse = response.body();
                                if (emailChangeResponse != null) {
                                    // A local broadcast hands the new email, verifying token and
                                    // remaining time to receivers registered for
                                    // ACTION_UPDATE_USER_PROFILE within this app process.
                                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_EMAIL", email);
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_TOKEN", emailChangeResponse.getVerifyingToken());
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_REMAINING_TIME", emailChangeResponse.getRemainingTime());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                    // UserActivationFragment receives 302, the new email and the
                                    // remaining time taken from the response.
                                    UserActivationFragment activationFragment = UserActivationFragment.newInstance(302,
                                        null, email, null, emailChangeResponse.getRemainingTime());
                                    // The target fragment is set only when the grandparent is
                                    // ChildHubFragment, so activation results go to it with
                                    // request code 1405.
                                    if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
                                        if (getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                                            activationFragment.setTargetFragment(getParentFragment().getParentFragment(),
                                                1405);
                                        }
                                    }

                                    // The grandparent's fragment manager is used here without the
                                    // guard above, so this path needs the dialog nested two levels
                                    // deep; the back stack entry lets Back remove the activation
                                    // screen.
                                    FragmentTransaction transaction = getParentFragment().getParentFragment().getFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                                        R.animator.slide_in_right, R.animator.slide_out_left);
                                    transaction.add(R.id.main_container, activationFragment, UserActivationFragment.class.getSimpleName());
                                    transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                                    transaction.commit();
                                }
                            } else {
                                // Code 3000 with a non-empty server message shows the fixed
                                // change_email_error_code_3000 text, and if that message mentions
                                // password the field also gets focus and the invalid tint; other
                                // codes show the server's own message.
                                if (apiError.getErrorCode() == 3000 &&
                                    !TextUtils.isEmpty(apiError.getErrorMessage())) {
                                    if (apiError.getErrorMessage().contains("password")) {
                                        passwordField.requestFocus();
                                        CommonUtils.setInputTint(passwordField, getActivity(), false);
                                    }

                                    MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error),
                                        getString(R.string.change_email_error_code_3000)).show(getFragmentManager(),
                                        MessageDialog.class.getSimpleName());
                                } else {
                                    MessageDialog.newInstance(apiError.getErrorCode(),
                                        getString(R.string.error), apiError.getErrorMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        }
                    } else {
                        MessageDialog.newInstance(getString(R.string.error),
                            String.format(getString(R.string.service_temporarily_unavailable),
                                response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The dialog closes on any failure, and the password array and field are wiped
                    // before the error is reported.
                    dismiss();
                    Arrays.fill(password, ' ');
                    passwordField.getText().clear();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // GeneralException comes from the flatMap step and keeps the server's error
                    // code. SocketTimeoutException is an IOException, so it is tested before the
                    // IOException branch, which also catches ConnectException and
                    // UnknownHostException.
                    if (e instanceof GeneralException) {
                        MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                            getString(R.string.error), e.getMessage())
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else if (e instanceof SocketTimeoutException) {
                        MessageDialog.newInstance(9199191,
                            R.string.error, R.string.network_not_available)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onComplete() {
                    // onComplete follows onNext, so the dialog closes and the password is wiped
                    // only after the reply has been handled, whatever onNext showed.
                    dismiss();
                    Arrays.fill(password, ' ');
                    passwordField.getText().clear();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
    }
}
