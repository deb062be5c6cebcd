/*
 * Lets a user request a password-reset code by e-mail. On send, the address is validated, the
 * network is checked, and requestPasswordReset is called with the address and retryCount. A
 * success pushes a VerifyEmailFragment carrying the returned code on top of this hidden fragment,
 * with this fragment as its target. retryCount grows with each successful request and drops back
 * to zero whenever the e-mail text changes. Server subscriptions live in a CompositeDisposable,
 * and onDestroyView reports RESULT_OK with request code 1405 to any target fragment.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.CodeResponse;
import com.renretia.smartbuddy.model.user.EmailCodeRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Forgot password fragment
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
    private EditText emailField;
    private ProgressDialog progressDialog;

    private SmartBuddyApi2 userService;
    /**
     * clear() in onStop cancels pending requests but keeps the container usable for later ones;
     * dispose() in onDestroy makes it reject any new subscription.
     */
    private CompositeDisposable disposables;

    /**
     * Filled by validateEmail on each send attempt; the request and the next fragment use this
     * copy, not the live field text.
     */
    private String email;
    /**
     * Sent with each request; it counts the requests the server accepted for the address as
     * currently typed.
     */
    private int retryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_forgot_password, null, getActivity());

        userService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        emailField = (EditText) view.findViewById(R.id.et_email);
        emailField.addTextChangedListener(emailWatcher);

        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        return view;
    }

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit resets the counter, even one that restores the same address.
            retryCount = 0;
        }
    };

        @Override
        public void onStop() {
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Informs the fragment that targeted this one, if any, using the same 1405 code that this
        // fragment's own onActivityResult handles.
        super.onDestroyView();
        if(getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        switch (v.getId()) {
            case R.id.btn_back: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.btn_send: {
                if (validateEmail()) {
                    if(CommonUtils.isNetworkAvailable(getActivity())) {
                        sendResetRequest();
                    } else {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with request code 400 leaves this screen through the back action.
        if(requestCode == 400) {
            if(resultCode == Activity.RESULT_OK) {
                getActivity().onBackPressed();
            }
        } else if(requestCode == 1405) {
            if(resultCode == Activity.RESULT_OK) {
                AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_forgot_password, null, getActivity());
            }
        }
    }

    private void sendResetRequest() {
        // A dialog left from an earlier call is kept as is; the field is set back to null whenever
        // a request ends.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        EmailCodeRequest request = new EmailCodeRequest("email", email, retryCount);
        userService.requestPasswordReset(request).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new io.reactivex.Observer<Response<CodeResponse>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<CodeResponse> response) {
                        if(response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            // Error codes 0 and 5005 both go to the success branch; any other
                            // non-zero code shows the server's message.
                            if(apiError == null) {
                            } else if(apiError.getErrorCode() != 0 && apiError.getErrorCode() != 5005) {
                                // Highlight the e-mail field when the server rejects its value
                                if(apiError.getErrorCode() == 3000 && !TextUtils.isEmpty(apiError.getErrorMessage()) && apiError.getErrorMessage().contains("value")) {
                                    emailField.requestFocus();
                                    CommonUtils.setInputTint(emailField, getActivity(), false);
                                }
                                MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            } else {
                                // The counter rises only after an accepted request, so after one
                                // success the next request for the same address sends 1.
                                retryCount++;
                                // The code from the response body is handed to VerifyEmailFragment
                                // together with the address.
                                VerifyEmailFragment verifyEmailFragment = VerifyEmailFragment.newInstance(email, response.body().getCode());
                                verifyEmailFragment.setTargetFragment(ForgotPasswordFragment.this, 1405);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                                transaction.add(R.id.main_container, verifyEmailFragment, VerifyEmailFragment.class.getSimpleName());
                                transaction.addToBackStack(VerifyEmailFragment.class.getSimpleName());
                                // This fragment is hidden rather than removed, and the transaction
                                // is on the back stack, so going back reveals it with its field
                                // and counter intact.
                                transaction.hide(ForgotPasswordFragment.this);
                                transaction.commit();
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A timeout gets its own message; every other failure is reported as a
                        // connection error.
                        if(e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * Copies the field into email and tints the field invalid or valid to match the check; a bad
     * address shows a message and returns false.
     */
    private boolean validateEmail() {
        email = emailField.getText().toString();
        if(!CommonUtils.isValidEmail(email)) {
            MessageDialog.newInstance(R.string.error, R.string.please_enter_valid_email).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            CommonUtils.setInputTint(emailField, getActivity(), false);
            return false;
        }
        CommonUtils.setInputTint(emailField, getActivity(), true);
        return true;
    }
}
