/*
 * Collects a new password and its confirmation, then submits the password in encrypted form. A
 * submit click runs local validation and caches the accepted password as a char array. It then
 * fetches an RSA public key for the email, encrypts the cached chars and passes the cipher to a
 * reset request. One progress dialog spans both network steps and is dismissed by each branch that
 * ends the flow. Back navigation only shows a message, whether it comes from the on-screen back
 * button or the host activity's back press. The cached password and both fields are wiped once the
 * key request completes or fails.
 */
package com.renretia.smartbuddy.login;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.password.PasswordValidator;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.request.ResetPasswordRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Registers itself with the host activity as an ActionCallback, so the activity can route back
 * presses to onAction while the fragment is alive.
 */
public class SubmitNewPasswordFragment extends Fragment implements View.OnClickListener, ActionCallback {
    private static final String ARG_SESSION = "com.renretia.smartbuddy.args.ARG_SESSION";
    private static final String ARG_EMAIL = "com.nets.smartbuddy.args.ARG_EMAIL";

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private int sessionId;
    /**
     * Plaintext copy of the validated new password. validateInputs fills it, and the key-response
     * handler reads it for encryption. It is overwritten with spaces when the key request
     * completes or fails.
     */
    private char[] password;
    private boolean submitting = false;
    private String email = "";
    private io.reactivex.disposables.CompositeDisposable disposables;
    private SmartBuddyApi2 apiService;
    private ProgressDialog progressDialog;
    private CountDownTimer countDownTimer;
    private TextView timerText;
    /**
     * Elapsed-realtime timestamp of the last accepted click, which onClick uses to drop repeats
     * within one second.
     */
    private long lastClickTime = 0;

    /**
     * Stores a session id and an email in the arguments, and readArguments copies them back in
     * onCreateView.
     */
    public static SubmitNewPasswordFragment newInstance(int sessionId, String email) {
        SubmitNewPasswordFragment fragment = new SubmitNewPasswordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION, sessionId);
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Email-only variant. With no session entry, Bundle.getInt returns 0, so sessionId ends up 0.
     */
    public static SubmitNewPasswordFragment newInstance(String email) {
        SubmitNewPasswordFragment fragment = new SubmitNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_submit_new_password, container, false);
        // Arguments must be read before any submit, because the email picked up here is sent to
        // both the key request and the reset request.
        readArguments();

        bindViews(view);
        // The cast assumes the host is LogInActivity, and another host type would throw
        // ClassCastException here. Registering this fragment routes the activity's back presses to
        // onAction.
        if (((LogInActivity) getActivity()) != null) {
            ((LogInActivity) getActivity()).setBackPressListener(this);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_change_password, null, getActivity());
        // The service and the disposable container are created here, before any view exists.
        // submitNewPassword, onStop and onDestroy all assume both are non-null.
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    private boolean validateInputs() {
        // The length is taken once and reused for the array and the char copy below, so the two
        // agree.
        int passLen = newPasswordInput.length();
        if (!new PasswordValidator(getFragmentManager()).validate(newPasswordInput.getText().toString())) {
            newPasswordInput.requestFocus();
            CommonUtils.setInputTint(newPasswordInput, getActivity(), false);
            return false;
        }

        //cache valid password
        password = new char[passLen];
        // Copying through getChars keeps the password in a char array that can later be
        // overwritten in place.
        newPasswordInput.getText().getChars(0, passLen, password, 0);
        CommonUtils.setInputTint(newPasswordInput, getActivity(), true);

        int len = confirmPasswordInput.length();
        char[] input = new char[len];
        confirmPasswordInput.getText().getChars(0, len, input, 0);
        // Arrays.equals compares the length and every char, so 'abc1' against 'abc12' fails on
        // length alone. The temporary confirm buffer is overwritten with spaces on both the
        // mismatch path and the match path.
        if (!Arrays.equals(input, password)) {
            Arrays.fill(input, ' ');
            confirmPasswordInput.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.confirm_password_not_match)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(confirmPasswordInput, getActivity(), false);
            return false;
        }
        Arrays.fill(input, ' ');
        CommonUtils.setInputTint(confirmPasswordInput, getActivity(), true);
        return true;
    }

    private void readArguments() {
        if (getArguments() != null) {
            sessionId = getArguments().getInt(ARG_SESSION);
            email = getArguments().getString(ARG_EMAIL);
        }
    }

    @Override
    public void onStop() {
        // clear disposes any in-flight key request but leaves the container usable for later
        // submits. The progress dialog is dropped too, so it does not outlive the visible screen.
        disposables.clear();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    private void bindViews(View view) {
        timerText = (TextView) view.findViewById(R.id.txt_otp_time);
        TextView title = (TextView) view.findViewById(R.id.txt_title);
        title.setText(R.string.change_password);

        View backBtn = view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        View submitBtn = view.findViewById(R.id.btnSubmit);
        submitBtn.setOnClickListener(this);
        newPasswordInput = (EditText) view.findViewById(R.id.edt_new_password);
        confirmPasswordInput = (EditText) view.findViewById(R.id.edt_confirm_password);
        setupInputFields();
    }

    private void setupInputFields() {
        AppUtils.getInstance().maskInput(newPasswordInput);
        AppUtils.getInstance().maskInput(confirmPasswordInput);
    }

    @Override
    public void onDestroy() {
        submitting = false;
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Unlike clear in onStop, dispose also makes the container dispose anything added
        // afterwards. Unregistering clears the callback reference the activity was given in
        // onCreateView.
        disposables.dispose();
        if (((LogInActivity) getActivity()) != null) {
            ((LogInActivity) getActivity()).setBackPressListener((ActionCallback) null);
        }
        super.onDestroy();
    }

    private void showMustChangePasswordDialog() {
        // block back action until user changed their password
        if (getActivity() == null || !isAdded()) return;
        MessageDialog.newInstance(getActivity().getResources().getString(R.string.app_name), getActivity().getResources().getString(R.string.popup_must_change_password))
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted click are ignored. A click at 5000 ms is
        // accepted and one at 5600 ms is dropped. The dropped click leaves lastClickTime
        // unchanged, so a click at 6100 ms is accepted again.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_back:
                // The back button does not leave the screen; it only shows the
                // must-change-password message.
                showMustChangePasswordDialog();
                break;
            case R.id.btnSubmit:
                // Submission starts only after both fields pass, because validation is what fills
                // the password array used during encryption.
                if (validateInputs()) {
                    submitNewPassword();
                }
                break;
        }
    }

    @Override
    public void onAction() {
        // Called by the host activity on back press, and behaves the same as the on-screen back
        // button.
        showMustChangePasswordDialog();
    }

    private void showChangeSuccessDialog() {
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
            }

            @Override
            public void onNegative(DialogFragment dialog) {
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnPasswordChange_OK, null, getActivity());
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
                // entry once the success message is acknowledged.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        };
        MessageDialog dialog = MessageDialog.newInstance(R.string.force_change_password_success_title, R.string.force_change_password_success);
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void submitNewPassword() {
        // A progress dialog that is already showing is reused, so a repeated submit does not stack
        // another one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        // The key lookup runs on the io scheduler, and its result is delivered on the main thread,
        // where the dialogs and input fields are touched.
        apiService.getPublicKey(new ActivateRequest(email))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<RsaPublicKey>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding the subscription lets onStop and onDestroy cancel the request.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<RsaPublicKey> response) {
                        // A status outside the successful range ends the flow with a message that
                        // embeds the HTTP status code, for example 503.
                        if (!response.isSuccessful()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            MessageDialog.newInstance(getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            return;
                        }

                        // A successful HTTP status can still carry an application error in the
                        // body. Only error code 0 goes on to encryption. A null error or a null
                        // key dismisses the progress dialog and returns.
                        ApiError error = ApiError.fromResponse(response.headers());
                        if (error == null) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            return;
                        }
                        if (error.getErrorCode() == 0) {
                            RsaPublicKey publicKey = response.body();
                            if (publicKey == null) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                return;
                            }
                            // The cached password chars are encrypted with the returned modulus
                            // and exponent, and only the cipher string goes on to
                            // sendPasswordChange. The progress dialog stays up until that request
                            // reports back.
                            String encryptedPassword = CommonUtils.rsaEncryptChars(publicKey.getModulus(),
                                    publicKey.getExponent(), password);
                            sendPasswordChange(encryptedPassword);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Any non-zero application code is shown with the server's message,
                            // and the code itself is passed to the dialog.
                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        //clear all inputs
                        Arrays.fill(password, ' ');
                        // The fields are emptied as well as the array, so a retry after any
                        // failure needs both passwords typed again.
                        newPasswordInput.getText().clear();
                        confirmPasswordInput.getText().clear();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // SocketTimeoutException is checked first because it is itself an
                        // IOException and would otherwise fall into the connection-error branch.
                        // The next branch then takes every remaining IOException.
                        if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException ||
                                e instanceof UnknownHostException ||
                                e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // Failures that are not I/O errors show the throwable's own message.
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        //clear all inputs
                        Arrays.fill(password, ' ');
                        // onComplete follows onNext even when onNext returned early, so this wipe
                        // runs after every delivered response. Encryption has already finished by
                        // then, because the cipher is built synchronously inside onNext.
                        newPasswordInput.getText().clear();
                        confirmPasswordInput.getText().clear();
                    }
                });
    }

    /**
     * Sends the cipher with the email through ResetPasswordRequest. A result whose message is null
     * counts as success, and any other result is reported with its code.
     */
    private void sendPasswordChange(String cipher) {
        new ResetPasswordRequest(getActivity())
                .setCredentials(cipher, email)
                .withCallback(new ResultCallback<ResponseBody>() {
                    @Override
                    public void onResult(ApiResult<ResponseBody> result) {
                        // Closes the progress dialog opened in submitNewPassword, which ends the
                        // two-step flow.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (result.getMessage() == null) {
                            showChangeSuccessDialog();
                        } else {
                            showServerErrorDialog(result.getCode(), result.getMessage());
                        }
                    }
                });
    }

    private void showServerErrorDialog(int code, String message) {
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {

            }

            @Override
            public void onNegative(DialogFragment dialog) {

            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                // The dialog may be acknowledged after the fragment is detached, and without a
                // manager or an activity there is nothing to pop.
                if (getFragmentManager() == null || getActivity() == null) return;
                // For a code the PasswordValidator treats as a validation key, the user stays on
                // this screen to try another password. Any other code clears the whole back stack.
                if (!new PasswordValidator(getFragmentManager()).isValidationKey(code))
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        };

        // Code 5074 replaces the server message with the localized
        // different_from_five_previous_passwords text, and every other code shows the server
        // message as sent.
        if (code == 5074)
            message = getString(R.string.different_from_five_previous_passwords);
        MessageDialog dialog = MessageDialog.newInstance(code, getString(R.string.error), message);
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }
}
