/*
 * Collects a new email address, entered twice, and uses it in one of three ways chosen by the mode
 * passed to newInstance. Mode 100 hands the address back to the target fragment through
 * onActivityResult. Mode 101 sends it through EmailPresenter and waits for the EmailView
 * callbacks, and mode 102 opens PasswordVerificationDialog with it. Every later step reads the
 * email field that validateEmail writes, so validation runs first. When the presenter reports
 * error code 0, an activation fragment is pushed, a local broadcast carries the address, and this
 * dialog closes.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.userinfo.EmailContract;
import com.renretia.smartbuddy.userinfo.EmailPresenter;
import com.renretia.smartbuddy.profile.UserAccountFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import retrofit2.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This fragment is used to get new email id from the user.
 * This will be presented as dialog fragment.
 */

public class EmailChangeDialog extends DialogFragment implements View.OnClickListener, EmailContract.EmailView {
    /**
     * Selects what submit does; it stays 0 when no arguments were set, and then submit validates
     * the input but does nothing else.
     */
    private int mode;
    private EditText emailInput;
    private EditText reEmailInput;
    private ProgressDialog progressDialog;

    /**
     * Address stored by validateEmail and read again by onSuccess and showVerificationFragment
     * after the request returns.
     */
    private String email;
    private EmailPresenter presenter;

    public static EmailChangeDialog newInstance(int mode) {
        EmailChangeDialog changeEmailDialog = new EmailChangeDialog();
        Bundle bundle = new Bundle();
        // onCreate reads the mode back with this same key, so the two strings must stay identical.
        bundle.putInt("com.nets.smartbuddy.args.ARG_TAG", mode);
        changeEmailDialog.setArguments(bundle);
        return changeEmailDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_email, null, false, getActivity());
        // The presenter gets this fragment as its view, so its results come back through onSuccess
        // and onError.
        presenter = new EmailPresenter(getActivity(), this);
        if (getArguments() != null) {
            mode = getArguments().getInt("com.nets.smartbuddy.args.ARG_TAG");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog built below supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_email_setup, null);
        emailInput = (EditText) view.findViewById(R.id.et_email);
        reEmailInput = (EditText) view.findViewById(R.id.et_re_email);
        // Applies toUpperHint to both inputs, so it must come after the findViewById calls above
        // that assign them.
        hideKeyboard();
        TextView txtDesc = (TextView) view.findViewById(R.id.txt_desc);
        txtDesc.setText(R.string.please_enter_new_email);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void hideKeyboard() {
        AppUtils.getInstance().toUpperHint(emailInput);
        AppUtils.getInstance().toUpperHint(reEmailInput);
    }

    @Override
    public void onStop() {
        // Stopping drops any pending request and closes the spinner together, so a spinner does
        // not stay on screen with no request behind it.
        presenter.cancelRequests();
        hideProgress();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cancelRequests();
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancel_email, null, getActivity());
                dismiss();
                break;
            case R.id.btn_submit:
                // emailsMatch runs only after validateEmail passes, so the mismatch dialog never
                // opens on top of an empty-field or invalid-address dialog.
                if (validateEmail() && emailsMatch()) {
                    if (mode == 100) {
                        Intent intent = new Intent();
                        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_EMAIL_SETUP", email);
                        // The caller must set a target fragment before showing this dialog in this
                        // mode; it receives request code 300 with the address in the extra.
                        getTargetFragment().onActivityResult(300, Activity.RESULT_OK, intent);
                        dismiss();
                    } else if (mode == 101) {
                        if (CommonUtils.isNetworkAvailable(getActivity())) {
                            // Only this mode uses the network, so only this mode checks
                            // connectivity first.
                            sendEmailUpdate();
                        } else {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    } else if (mode == 102) {
                        // The verification dialog is shown with this dialog's fragment manager
                        // before this dialog dismisses itself.
                        PasswordVerificationDialog.newInstance(email)
                                .show(getFragmentManager(), PasswordVerificationDialog.class.getSimpleName());
                        dismiss();
                    }
                }
                break;
        }
    }

    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void sendEmailUpdate() {
        showProgress();
        presenter.fetchUserInfo(email);
    }

    private boolean validateEmail() {
        email = emailInput.getText().toString();
        // The checks run in order, so an empty field gets the please-enter message and never the
        // invalid-address one.
        if (TextUtils.isEmpty(email)) {
            MessageDialog.newInstance(R.string.error, R.string.please_enter_email)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        } else if (!CommonUtils.isValidEmail(email)) {
            MessageDialog.newInstance(R.string.error, R.string.please_enter_valid_email)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean emailsMatch() {
        String email = emailInput.getText().toString();
        String reEmail = reEmailInput.getText().toString();
        if (!reEmail.equals(email)) {
            MessageDialog.newInstance(R.string.error, R.string.re_email_not_match)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(Response<UserResponse> response) {
        // The spinner is closed first, whatever the outcome.
        hideProgress();
        if (response.isSuccessful()) {
            ApiError error = ApiError.fromResponse(response.headers());
            if (error != null) {
                // Code 0 in the headers is the success signal, even when the HTTP status already
                // says success.
                if (error.getErrorCode() == 0) {
                    //Show verification screen
                    showVerificationFragment();
                    //Update profile
                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
                    // Sent with a local broadcast, so only receivers registered inside this app
                    // get the address.
                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_EMAIL", email);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    // The activation fragment transaction is committed before this dialog
                    // dismisses itself.
                    dismiss();
                } else if (error.getErrorCode() == 3000) {
                    // Code 3000 gets a fixed localized message in place of the server's text.
                    MessageDialog.newInstance(error.getErrorCode(),
                            getString(R.string.error), getString(R.string.change_email_error_code_3000))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                } else {
                    if ( error.getErrorCode() == 3000 && !TextUtils.isEmpty(error.getErrorMessage())
                            && error.getErrorMessage().contains("email")) {
                        emailInput.requestFocus();
                        CommonUtils.setInputTint(emailInput, getActivity(), false);
                    }
                    // Every other non-zero code shows the server's message along with the code.
                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error),
                            error.getErrorMessage())
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        } else {
            // A non-2xx status puts the HTTP code into the message text.
            MessageDialog.newInstance(getString(R.string.error),
                    getString(R.string.service_temporarily_unavailable, response.code()))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onError(Throwable t) {
        hideProgress();
        // While this fragment is hidden no error dialog is shown, but the spinner above is still
        // closed.
        if (!isHidden()) {
            // SocketTimeoutException is an IOException, so this test has to come before the
            // broader one.
            if (t instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191, R.string.error,
                        R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof IOException) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error), t.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }


    /**
     * This method adds the email activation fragment so that
     * the user can verify email with activation code.
     */


    private void showVerificationFragment() {
        FragmentManager fragmentManager;
        FragmentTransaction transaction;
        // When the target is a UserAccountFragment, the activation screen goes into the fragment
        // manager two parent levels above this fragment; otherwise this dialog's own manager is
        // used.
        if (getTargetFragment() instanceof UserAccountFragment) {
            fragmentManager = getParentFragment().getParentFragment().getFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            fragmentManager = getFragmentManager();
            transaction = fragmentManager.beginTransaction();
        }
        UserActivationFragment activationFragment = UserActivationFragment.
                newInstance(301, null, email, null);
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_right, R.animator.slide_out_left);
        transaction.add(R.id.main_container, activationFragment, UserActivationFragment.class.getSimpleName());
        // The back-stack entry lets a back press remove the activation screen again, playing the
        // reverse animations.
        transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
        transaction.commit();
    }
}
