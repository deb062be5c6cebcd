/*
 * Runs a four-box verification-code screen whose behaviour is chosen by the integer tag in its
 * arguments: 300, 301, 302 and 303 each send submitCode and resendCode to a different backend call
 * or to the SessionPresenter. Backend calls subscribe on the io scheduler, deliver results on the
 * main thread, and add their Disposable to one CompositeDisposable that onStop clears and
 * onDestroy disposes. Failures are reported through showErrorDialog, or through
 * showLoginErrorDialog for the login step, and both hold a dialog back until onResume while the
 * fragment is not resumed. A main-looper Handler runs timeoutRunnable after a server-supplied
 * number of seconds: startTimeout reposts it, and cancelTimeout removes it once a code is accepted
 * or the user leaves.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.exception.MyCustomException;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.session.SessionContract;
import com.renretia.smartbuddy.session.SessionPresenter;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.ActivationRequest;
import com.renretia.smartbuddy.model.user.ChangeEmailRequest;
import com.renretia.smartbuddy.model.user.EmailChangeResponse;
import com.renretia.smartbuddy.model.user.EmailVerifyRequest;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.LoginResponse;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.Observable;
import io.reactivex.Observer;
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
import java.util.Calendar;

import retrofit2.Response;

/**
 * Implements View.OnClickListener for the back, resend and confirm buttons, and
 * SessionContract.Callback so the SessionPresenter used in mode 303 can report back through
 * onUserLoaded, onSuccess and onError.
 */
public class UserActivationFragment extends Fragment implements View.OnClickListener,
        SessionContract.Callback {

    /**
     * Mode selector read from the arguments. submitCode, resendCode, onDestroyView and
     * logScreenView branch on 300 to 303; any other value makes submit and resend do nothing once
     * the network check passes.
     */
    private int tag;
    /**
     * Each box holds part of the code, and validateCodeInput joins them in order from box 1 to box
     * 4.
     */
    private EditText codeInput1, codeInput2, codeInput3, codeInput4;
    private String email;
    /**
     * The code sent to the server. It is seeded from the arguments and auto-submitted in
     * onCreateView when non-empty; otherwise validateCodeInput overwrites it before each submit.
     */
    private String code;
    private String userName;
    private SmartBuddyApi2 userService;
    /**
     * Holds every subscription made here. clear in onStop cancels in-flight calls but leaves the
     * container reusable, while after dispose in onDestroy any later add is disposed at once.
     */
    private CompositeDisposable disposables;
    /**
     * Non-null only while a dialog created by showProgress is alive; hideProgress dismisses it and
     * sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Last dialog built by showErrorDialog. The reference is kept so it can be dismissed before a
     * replacement is built, or shown later from onResume.
     */
    private MessageDialog errorDialog;
    /**
     * Last dialog built by showLoginErrorDialog; onResume shows it if it was built while the
     * fragment was paused.
     */
    private MessageDialog loginErrorDialog;
    /**
     * Starts at 1 in onCreate and is sent with every resend request in modes 300 to 302. It is
     * incremented only after the server reports error code 0, so a failed resend repeats the same
     * count.
     */
    private int resendCount;
    /**
     * Set only by saveLoginSession once an auth token has been stored. It stops activateAccount
     * from showing the login error dialog and stops onDestroyView from notifying the target
     * fragment in mode 300.
     */
    private boolean verified = false;
    /**
     * Assigned inside activateAccount just before the login request and passed to MainActivity as
     * an extra by saveLoginSession.
     */
    private String loginType;
    /**
     * Non-null only when a newInstance overload with a password was used. A non-null value makes a
     * successful mode-300 activation go on to log in, and activateAccount overwrites the
     * characters with spaces when its stream ends.
     */
    private char[] password;
    /**
     * True while a login error dialog has been built but not yet shown because the fragment was
     * paused; onResume shows it in preference to any pending message.
     */
    private Boolean pendingLoginError = false;
    /**
     * True between onResume and onPause. The dialog helpers check it before showing or dismissing
     * dialogs.
     */
    private boolean resumed = false;
    /**
     * Countdown length in seconds. Bundle.getLong returns 0 for a missing key, so arguments
     * without a timeout post no timer.
     */
    private Long remainingTimeout = 0l;
    /**
     * Bound to the main looper so timeoutRunnable, which builds and shows a dialog, runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When the countdown runs out, shows the not-verified dialog with popAll false, so its button
     * pops only the top back-stack entry.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showLoginErrorDialog(false);
        }
    };
    /**
     * True while an error or success message is waiting for onResume to show it.
     */
    private Boolean pendingMessage = false;
    /**
     * Created in onCreateView and released in onDestroy. Only mode 303 drives it, through login
     * and loadSession.
     */
    private SessionPresenter presenter;

    /**
     * The argument keys must match those read in onCreate. Without a password, a successful
     * mode-300 activation pops the whole back stack instead of logging in.
     */
    public static UserActivationFragment newInstance(int tag, String userName, String email, String code) {
        UserActivationFragment fragment = new UserActivationFragment();
        Bundle args = new Bundle();
        args.putInt("com.nets.smartbuddy.args.ARG_TAG", tag);
        args.putString("com.nets.smartbuddy.args.ARG_USER_NAME", userName);
        args.putString("com.nets.smartbuddy.args.ARG_EMAIL", email);
        args.putString("com.nets.smartbuddy.args.ARG_CODE", code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the password, which makes a successful mode-300 activation show the success dialog that
     * leads into activateAccount.
     */
    public static UserActivationFragment newInstance(int tag, String userName, String email, String code, char[] password) {
        UserActivationFragment fragment = new UserActivationFragment();
        Bundle args = new Bundle();
        args.putInt("com.nets.smartbuddy.args.ARG_TAG", tag);
        args.putString("com.nets.smartbuddy.args.ARG_USER_NAME", userName);
        args.putString("com.nets.smartbuddy.args.ARG_EMAIL", email);
        args.putString("com.nets.smartbuddy.args.ARG_CODE", code);
        args.putCharArray("com.nets.smartbuddy.args.ARG_PARAM", password);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries only the mode and the countdown. Email, user name and code read back as null, so
     * onCreateView shows the generic inbox text and submits nothing automatically.
     */
    public static UserActivationFragment newInstance(int tag, Long remainingTimeout) {
        UserActivationFragment fragment = new UserActivationFragment();
        Bundle args = new Bundle();
        args.putInt("com.nets.smartbuddy.args.ARG_TAG", tag);
        if (remainingTimeout != null) {
            // When the timeout is null the key is left out, and onCreate then reads 0 and posts no
            // timer.
            args.putLong("com.nets.smartbuddy.args.ARG_REMAINING_TIMEOUT", remainingTimeout);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the four-string overload, plus an optional countdown in seconds that onCreate starts
     * immediately.
     */
    public static UserActivationFragment newInstance(int tag, String userName, String email,
                                                     String code, Long remainingTimeout) {
        UserActivationFragment fragment = new UserActivationFragment();
        Bundle args = new Bundle();
        args.putInt("com.nets.smartbuddy.args.ARG_TAG", tag);
        args.putString("com.nets.smartbuddy.args.ARG_USER_NAME", userName);
        args.putString("com.nets.smartbuddy.args.ARG_EMAIL", email);
        args.putString("com.nets.smartbuddy.args.ARG_CODE", code);
        if (remainingTimeout != null) {
            args.putLong("com.nets.smartbuddy.args.ARG_REMAINING_TIMEOUT", remainingTimeout);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Combines the password with an optional countdown, covering mode 300 when a resend deadline
     * is already known.
     */
    public static UserActivationFragment newInstance(int tag, String userName, String email,
                                                     String code, char[] password, Long remainingTimeout) {
        UserActivationFragment fragment = new UserActivationFragment();
        Bundle args = new Bundle();
        args.putInt("com.nets.smartbuddy.args.ARG_TAG", tag);
        args.putString("com.nets.smartbuddy.args.ARG_USER_NAME", userName);
        args.putString("com.nets.smartbuddy.args.ARG_EMAIL", email);
        args.putString("com.nets.smartbuddy.args.ARG_CODE", code);
        args.putCharArray("com.nets.smartbuddy.args.ARG_PARAM", password);
        if (remainingTimeout != null) {
            args.putLong("com.nets.smartbuddy.args.ARG_REMAINING_TIMEOUT", remainingTimeout);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by all four boxes and attached only after any prefilled code is set. After each text
     * change it checks the focused view, and if that is a non-empty EditText it moves focus to the
     * next view to the right, so typing one character advances to the next box.
     */
    private TextWatcher focusAdvancer = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // An instanceof test is false for null, so a missing focus ends here before the cast.
            if (!(getActivity().getCurrentFocus() instanceof EditText)) {
                return;
            }
            EditText editText = (EditText) getActivity().getCurrentFocus();
            if (editText == null || editText.length() <= 0)
                return;

            // On the last box there may be no focusable view to the right; then focus simply stays
            // where it is.
            View view = editText.focusSearch(View.FOCUS_RIGHT);
            if (view != null) {
                view.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Attached only to the fourth box. The keyboard's Done action hides the keyboard and submits
     * if all boxes are filled. Returning true consumes Done; other actions return false and get
     * default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_DONE) {
                CommonUtils.hideKeyboard(textView);
                if (validateCodeInput()) {
                    submitCode();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Reads the arguments, creates the API service and the subscription container, and starts the
     * countdown. With no arguments, tag stays 0 and remainingTimeout stays 0, so no timer is
     * posted and submit and resend match no mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tag = getArguments().getInt("com.nets.smartbuddy.args.ARG_TAG");
            email = getArguments().getString("com.nets.smartbuddy.args.ARG_EMAIL");
            userName = getArguments().getString("com.nets.smartbuddy.args.ARG_USER_NAME");
            code = getArguments().getString("com.nets.smartbuddy.args.ARG_CODE");
            password = getArguments().getCharArray("com.nets.smartbuddy.args.ARG_PARAM");
            // A missing key yields 0, which startTimeout treats as no countdown.
            remainingTimeout = getArguments().getLong("com.nets.smartbuddy.args.ARG_REMAINING_TIMEOUT");
        }
        userService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();
        // The first resend sends count 1, and each confirmed resend raises it by one.
        resendCount = 1;
        // The timer can start before any view exists; if it fires while the fragment is paused,
        // showLoginErrorDialog holds the dialog for onResume.
        startTimeout(remainingTimeout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs on every view creation, so returning to this screen from the back stack logs the
        // page again; only modes 300 and 302 are tracked.
        logScreenView();
        // A new presenter is built with each view, and onDestroy releases only the one current at
        // that time.
        presenter = new SessionPresenter(getActivity(), this);
        View view = inflater.inflate(R.layout.fragment_user_activation, container, false);
        TextView txtDesc = (TextView) view.findViewById(R.id.txt_desc);
        codeInput1 = (EditText) view.findViewById(R.id.et_code1);
        codeInput2 = (EditText) view.findViewById(R.id.et_code2);
        codeInput3 = (EditText) view.findViewById(R.id.et_code3);
        codeInput4 = (EditText) view.findViewById(R.id.et_code4);

        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.verify_email);
        // The email only chooses which description string is shown; its value is not displayed
        // here.
        if (!TextUtils.isEmpty(email)) {
            txtDesc.setText(getString(R.string.we_sent_verify_email_please_check_inbox));
        } else {
            txtDesc.setText(R.string.please_check_inbox);
        }
        // Prefills one character per box: for example "1234" puts 1, 2, 3 and 4 into boxes 1 to 4,
        // and "12" fills only the first two. Characters past the fourth are not shown, but code
        // keeps them and is what gets submitted.
        if (!TextUtils.isEmpty(code)) {
            if (code.length() > 0) {
                codeInput1.setText(code.substring(0, 1));
            }
            if (code.length() > 1) {
                codeInput2.setText(code.substring(1, 2));
            }
            if (code.length() > 2) {
                codeInput3.setText(code.substring(2, 3));
            }
            if (code.length() > 3) {
                codeInput4.setText(code.substring(3, 4));
            }
            // Submits the argument code without validateCodeInput, so a partial prefill is still
            // sent as given.
            submitCode();
        }
        // Focus listeners are added after the prefill so those setText calls do not move focus
        // between boxes.
        codeInput1.addTextChangedListener(focusAdvancer);
        codeInput2.addTextChangedListener(focusAdvancer);
        codeInput3.addTextChangedListener(focusAdvancer);
        codeInput4.addTextChangedListener(focusAdvancer);
        // Only the last box reacts to Done, because that is where input ends.
        codeInput4.setOnEditorActionListener(editorActionListener);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_resend).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        // Delete-key handling is bound separately from the focus-advance watchers; together they
        // let a user type forward and delete backward across the boxes.
        bindKeyListeners();
        return view;
    }

    /**
     * Gives each box its own delete-key handler. A handler clears its box, or, when the box is
     * already empty, clears the previous box and focuses it.
     */
    private void bindKeyListeners() {
        codeInput4.setOnKeyListener(codeKeyListener4);
        codeInput3.setOnKeyListener(codeKeyListener3);
        codeInput2.setOnKeyListener(codeKeyListener2);
        codeInput1.setOnKeyListener(codeKeyListener1);
    }

    /**
     * Clearing cancels in-flight requests so no callback touches the UI after the fragment stops.
     * The progress dialog is dismissed here because a cancelled request never reaches onComplete.
     */
    @Override
    public void onStop() {
        disposables.clear();
        hideProgress();
        super.onStop();
    }

    /**
     * Disposes the subscriptions, releases the presenter and removes the pending timeout so the
     * runnable cannot build a dialog for a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        disposables.dispose();
        presenter.onDestroy();
        super.onDestroy();
        cancelTimeout();
    }

    /**
     * Reports RESULT_OK with request code 1405 to the target fragment, if one was set: always in
     * mode 302, and in mode 300 only when no login session was saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tag == 302) {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
            }
        } else if (tag == 300) {
            if (getTargetFragment() != null && !verified) {
                getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * Hides the keyboard first so dialogs and screen changes that follow are not covered by it.
     */
    @Override
    public void onClick(View view) {
        //hide on-screen keyboard if any
        CommonUtils.hideKeyboard(view);

        switch (view.getId()) {
            case R.id.btn_back:
                // The countdown is stopped before going back so the timeout dialog cannot appear
                // after the user has left.
                cancelTimeout();
                getActivity().onBackPressed();
                break;
            case R.id.btn_resend:
                resendCode();
                break;
            case R.id.btn_confirm:
                // Confirm runs the same check as the Done key; an incomplete code shows an error
                // and nothing is sent.
                if (validateCodeInput()) {
                    submitCode();
                }
                break;
        }
    }

    /**
     * Handles the mode-300 activation reply. With HTTP 200 and header error code 0, it either
     * stops the countdown and offers the login step (password known) or pops every back-stack
     * entry. A non-zero code shows the server message, and any other status shows a message
     * formatted with that status code.
     */
    private void handleLoginResponse(Response<UserResponse> response) {
        if (response.code() == 200) {
            // The outcome is read from the response headers, not the body. When no ApiError can be
            // built, no dialog appears and only the progress dialog closes on completion.
            ApiError apiError = ApiError.fromResponse(response.headers());
            if (apiError != null) {
                if (apiError.getErrorCode() == 0) {
                    if (password != null) {
                        cancelTimeout();
                        showActivateSuccessDialog();
                    } else {
                        // A null name with POP_BACK_STACK_INCLUSIVE removes every back-stack
                        // entry.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else {
                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                            apiError.getErrorMessage());
                }
            }
        } else {
            showErrorDialog(0, getString(R.string.error),
                    getString(R.string.service_temporarily_unavailable, response.code()));
        }
    }

    /**
     * Mode 300: sends the user name, the code and a type. A user name that passes
     * CommonUtils.isValidEmail is sent with type "email", and anything else with "username".
     */
    private void submitVerifyCode() {
        showProgress();
        String type;
        if (CommonUtils.isValidEmail(userName)) {
            type = "email";
        } else {
            type = "username";
        }
        ActivationRequest data = new ActivationRequest(userName, code, type);
        userService.activateAccount(data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registering the Disposable lets onStop and onDestroy cancel this call.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        handleLoginResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava delivers either onError or onComplete, never both, so each path
                        // hides the progress dialog itself.
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    /**
     * Mode 301: sends the code with the stored auth token to verifySetEmail. On error code 0 it
     * stops the countdown, shows a success dialog that cannot be cancelled and whose OK button
     * goes back, and broadcasts a profile update.
     */
    private void confirmEmailUpdate() {
        showProgress();
        String authenToken = PrefsStore.getInstance(getActivity()).getAuthToken();
        EmailVerifyRequest data = new EmailVerifyRequest(code);
        userService.verifySetEmail(authenToken, data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        // isSuccessful accepts any 2xx status, whereas handleLoginResponse and the
                        // resend handlers for modes 300 and 302 require exactly 200.
                        if (response.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    cancelTimeout();
                                    MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                                        @Override
                                        public void onNegative(DialogFragment dialogFragment) {

                                        }

                                        @Override
                                        public void onNeutral(DialogFragment dialogFragment) {
                                            getActivity().onBackPressed();
                                        }

                                        @Override
                                        public void onPositive(DialogFragment dialogFragment) {
                                        }
                                    };
                                    MessageDialog dialog = MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.success),
                                            getString(R.string.verify_success));
                                    // Because the dialog cannot be cancelled, the OK (neutral)
                                    // button is the only way out, and it always navigates back.
                                    dialog.setCancelable(false);
                                    dialog.setListener(listener);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());

                                    // The local broadcast stays inside the app process. It carries
                                    // the email argument as the profile email and an empty
                                    // verifying-email value so that receivers drop the pending
                                    // state.
                                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_EMAIL", email);
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_EMAIL", "");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                } else {
                                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                                            apiError.getErrorMessage());
                                }
                            }
                        } else {
                            showErrorDialog(0, getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    /**
     * Mode 303: passes the code to the presenter and makes no subscription here. The progress
     * dialog is closed by the SessionContract.Callback methods below, each of which calls
     * hideProgress.
     */
    private void verifyViaPresenter() {
        showProgress();
        presenter.login(code);
    }

    /**
     * Mode 303 resend: asks the presenter to reload the session. onUserLoaded then restarts the
     * countdown from the returned data.
     */
    private void resendViaPresenter() {
        showProgress();
        presenter.loadSession();
    }

    /**
     * Mode 302: same flow as confirmEmailUpdate, but it calls verifyChangeEmail and also logs a
     * success page view.
     */
    private void confirmProfileEmail() {
        showProgress();
        String authenToken = PrefsStore.getInstance(getActivity()).getAuthToken();
        EmailVerifyRequest data = new EmailVerifyRequest(code);
        userService.verifyChangeEmail(authenToken, data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        if (response.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    cancelTimeout();
                                    // logVerifySuccess tracks only mode 302, which is always the
                                    // mode when this method runs.
                                    logVerifySuccess();
                                    MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                                        @Override
                                        public void onNegative(DialogFragment dialogFragment) {

                                        }

                                        @Override
                                        public void onNeutral(DialogFragment dialogFragment) {
                                            getActivity().onBackPressed();
                                        }

                                        @Override
                                        public void onPositive(DialogFragment dialogFragment) {
                                        }
                                    };
                                    MessageDialog dialog = MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.success),
                                            getString(R.string.verify_success));
                                    dialog.setCancelable(false);
                                    dialog.setListener(listener);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());

                                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_EMAIL", email);
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_EMAIL", "");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                } else {
                                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                                            apiError.getErrorMessage());
                                }
                            }
                        } else {
                            showErrorDialog(0, getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    /**
     * Mode 300 resend: the request carries only the user name and resendCount, with code and type
     * null.
     */
    private void resendActivationCode() {
        showProgress();

        ActivationRequest data = new ActivationRequest(userName, null, null);
        data.setResendCount(resendCount);
        userService.resendActivationCode(data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    // Restarts the countdown from the server's remaining time. A
                                    // null body gives 0, which leaves any existing timer running
                                    // unchanged.
                                    applyTimeoutFromResponse(response.body());
                                    resendCount++;
                                    // Success is reported through the same dialog helper as
                                    // errors, told apart only by the success title and message.
                                    showErrorDialog(0, getString(R.string.success),
                                            getString(R.string.resend_successful));
                                } else {
                                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                                            apiError.getErrorMessage());
                                }
                            }
                        } else {
                            showErrorDialog(0, getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });

    }

    /**
     * Mode 301 resend: calls setEmail again with the email from the arguments and the current
     * resendCount.
     */
    private void resendEmailUpdateCode() {
        showProgress();
        String authenToken = PrefsStore.getInstance(getActivity()).getAuthToken();
        ChangeEmailRequest data = new ChangeEmailRequest(email);
        data.setResendCount(resendCount);
        userService.setEmail(authenToken, data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        if (response.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    applyTimeoutFromResponse(response.body());
                                    resendCount++;
                                    showErrorDialog(0, getString(R.string.success),
                                            getString(R.string.resend_successful));
                                } else {
                                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                                            apiError.getErrorMessage());
                                }
                            }
                        } else {
                            showErrorDialog(0, getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });

    }

    /**
     * Mode 302 resend: the request also carries the id of the child selected in the hub fragment
     * found in this fragment's manager.
     */
    private void resendProfileEmailCode() {
        showProgress();

        Fragment hubFragment = getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
        int selectedChild = 0;
        // If no hub fragment is found, or it is of another type, child id 0 is sent.
        if (hubFragment != null && hubFragment instanceof ChildHubFragment) {
            selectedChild = ((ChildHubFragment) hubFragment).getSelectedChild().getId();
        }

        String authenToken = PrefsStore.getInstance(getActivity()).getAuthToken();
        ChangeEmailRequest data = new ChangeEmailRequest(email, resendCount, selectedChild);
        userService.changeEmail(authenToken, data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<EmailChangeResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<EmailChangeResponse> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    // The body here is an EmailChangeResponse, so the overload
                                    // reading getRemainingTime is used.
                                    applyTimeoutFromResponse(response.body());
                                    resendCount++;
                                    showErrorDialog(0, getString(R.string.success),
                                            getString(R.string.resend_successful));
                                } else {
                                    showErrorDialog(apiError.getErrorCode(), getString(R.string.error),
                                            apiError.getErrorMessage());
                                }
                            }
                        } else {
                            // String.format on the template gives the same text as getString with
                            // a format argument in the other handlers.
                            showErrorDialog(0, getString(R.string.error),
                                    String.format(getString(R.string.service_temporarily_unavailable), response.code()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    /**
     * SocketTimeoutException is tested first because it is itself an IOException; the next branch
     * then covers every other IOException, including ConnectException and UnknownHostException.
     * Any other throwable shows its own message.
     */
    private void handleError(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            showErrorDialog(9199191, getString(R.string.error),
                    getString(R.string.network_not_available));
        } else if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
            showErrorDialog(0, getString(R.string.error),
                    getString(R.string.connection_error));
        } else {
            showErrorDialog(0, getString(R.string.error),
                    e.getMessage());
        }
    }

    /**
     * Requires all four boxes to be non-empty; on success code becomes their concatenation, for
     * example boxes 4, 0, 7, 2 give "4072". On failure code keeps its previous value and an error
     * dialog is shown.
     */
    private boolean validateCodeInput() {
        String code1 = codeInput1.getText().toString();
        String code2 = codeInput2.getText().toString();
        String code3 = codeInput3.getText().toString();
        String code4 = codeInput4.getText().toString();
        if (TextUtils.isEmpty(code1) || TextUtils.isEmpty(code2)
                || TextUtils.isEmpty(code3) || TextUtils.isEmpty(code4)) {
            showErrorDialog(0, getString(R.string.error),
                    getString(R.string.please_enter_activation_code));
            return false;
        }
        code = code1 + code2 + code3 + code4;
        return true;
    }

    /**
     * Checks for a network first, then runs the method for the mode, which reads the code field,
     * so callers must set code beforehand. Only mode 300 records an analytics click here.
     */
    private void submitCode() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            switch (tag) {
                case 300:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnVerify,
                            null, getActivity());
                    submitVerifyCode();
                    break;
                case 301:
                    confirmEmailUpdate();
                    break;
                case 302:
                    confirmProfileEmail();
                    break;
                case 303:
                    verifyViaPresenter();
                    break;
            }
        } else {
            showErrorDialog(0, getString(R.string.error),
                    getString(R.string.connection_error));
        }
    }

    /**
     * The resend click is tracked before the network check, so it is recorded even when offline.
     */
    private void resendCode() {
        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnResend,
                null, getActivity());
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            switch (tag) {
                case 300:
                    resendActivationCode();
                    break;
                case 301:
                    resendEmailUpdateCode();
                    break;
                case 302:
                    resendProfileEmailCode();
                    break;
                case 303:
                    resendViaPresenter();
                    break;
            }
        } else {
            showErrorDialog(0, getString(R.string.error),
                    getString(R.string.connection_error));
        }
    }

    /**
     * Stores a session only when the response is 2xx, the header error code is 0 and the body has
     * a non-empty auth token. Any other outcome returns without side effects and leaves verified
     * false, so activateAccount then shows the login error dialog.
     */
    private void saveLoginSession(Response<LoginResponse> response) {
        if (response.isSuccessful()) {
            ApiError apiError = ApiError.fromResponse(response.headers());
            if (apiError != null) {
                if (apiError.getErrorCode() == 0) {
                    LoginResponse data = response.body();
                    if (data != null && !TextUtils.isEmpty(data.getAuthToken())) {
                        // Set before the rest of the session is saved so the caller's verified
                        // check skips the error dialog.
                        verified = true;
                        AnalyticsTracker.getInstance().trackLogin(getActivity(), data.getAnalyticsId());
                        PrefsStore.getInstance(getActivity()).saveAuthToken(data.getAuthToken());
                        PrefsStore.getInstance(getActivity()).saveRefreshToken(data.getRefreshToken());
                        // A negative expiresIn is stored as -1. Otherwise the expiry is now in
                        // epoch seconds plus expiresIn: for example 1,000,000 plus 3,600 gives
                        // 1,003,600.
                        if (data.getExpiresIn() < 0) {
                            PrefsStore.getInstance(getActivity()).saveTokenExpiry(-1L);
                        } else {
                            long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
                            long timeout = data.getExpiresIn();
                            long expiryTime = timestamp + timeout;
                            PrefsStore.getInstance(getActivity()).saveTokenExpiry(expiryTime);
                        }
                        PrefsStore.getInstance(getActivity()).saveUserName(userName);
                        PrefsStore.getInstance(getActivity()).setUserId(data.getUserId());

                        // Opens MainActivity and finishes the host activity, so Back does not
                        // return to this flow.
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }
    }

    /**
     * Logs in after activation in two chained requests: first fetch an RSA public key for the user
     * name, then encrypt the password with its modulus and exponent and send a login request built
     * from device data and the stored push token and device id. flatMap makes the login wait for
     * the key response.
     */
    private void activateAccount() {
        showProgress();
        userService.getPublicKey(new ActivateRequest(userName))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<RsaPublicKey>, Observable<Response<LoginResponse>>>() {
                    @Override
                    public Observable<Response<LoginResponse>> apply(Response<RsaPublicKey> response) throws GeneralException, MyCustomException {
                        // Every failed check throws, which ends the stream in onError. That path
                        // shows the generic login error dialog, not the specific message carried
                        // by the exception.
                        if (response.code() != 200) {
                            throw new MyCustomException(getString(
                                    R.string.service_temporarily_unavailable,
                                    response.code()));
                        }
                        ApiError apiError = ApiError.fromResponse(response.headers());
                        if (apiError == null) {
                            throw new MyCustomException("Cannot parse response");
                        }
                        if (apiError.getErrorCode() != 0) {
                            throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                        }
                        RsaPublicKey responseKey = response.body();
                        if (responseKey == null) {
                            throw new MyCustomException("Cannot parse respone");
                        }
                        // Only the encrypted result leaves the device; the char array itself is
                        // never turned into the request.
                        String encodedPwd = CommonUtils.rsaEncryptChars(responseKey.getModulus(), responseKey.getExponent(), password);
                        String pushToken = PrefsStore.getInstance(getActivity()).getPushToken();
                        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                        String osVersion = Build.VERSION.RELEASE;
                        String device = Build.MODEL;
                        String manufacturer = Build.MANUFACTURER + Build.PRODUCT;
                        // Set here so saveLoginSession can forward it to MainActivity.
                        loginType = "username";
                        LoginRequest loginRequest = new LoginRequest(userName,
                                encodedPwd, osVersion,
                                pushToken, deviceId, device,
                                manufacturer, loginType,
                                "3.12.0");
                        return userService.login(loginRequest);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> response) {
                        saveLoginSession(response);
                        // Shown only when no login session was saved.
                        if (!verified) {
                            showLoginErrorDialog(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The password characters are overwritten on both terminal paths, so they
                        // do not stay in memory after the attempt.
                        Arrays.fill(password, ' ');
                        hideProgress();
                        showLoginErrorDialog(true);
                    }

                    @Override
                    public void onComplete() {
                        Arrays.fill(password, ' ');
                        hideProgress();
                    }
                });
    }

    /**
     * Shown after a successful mode-300 activation when a password is known. Its OK (neutral)
     * button starts activateAccount, and the other buttons do nothing.
     */
    private void showActivateSuccessDialog() {
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialogFragment) {

            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {
                activateAccount();
            }

            @Override
            public void onPositive(DialogFragment dialogFragment) {
            }
        };
        MessageDialog dialog = MessageDialog.newInstance(R.string.success,
                R.string.activate_success);
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Builds the buttons for the login error dialog. popAll true clears the whole back stack after
     * a failed login, while false pops only the top entry after the countdown runs out.
     */
    private MessageDialog.DialogActionListener createDismissListener(final Boolean popAll) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialogFragment) {

            }

            @Override
            public void onPositive(DialogFragment dialogFragment) {

            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {
                if (popAll) {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        };
    }

    /**
     * Shows any dialog requested while the fragment was paused. A login error takes precedence,
     * and a pending message stays flagged until a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set before dismissErrorDialog runs, because that method only dismisses while resumed.
        resumed = true;
        if (pendingLoginError) {
            dismissErrorDialog();
            // Showing a DialogFragment after the host state is saved can throw
            // IllegalStateException, so dialogs requested while paused are shown from here
            // instead.
            loginErrorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            pendingLoginError = false;
        } else if (pendingMessage) {
            errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            pendingMessage = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Delete in box 4 clears the box if it has text, and otherwise clears box 3 and moves focus
     * there. Returning true consumes the key so default deletion does not act as well.
     */
    private final View.OnKeyListener codeKeyListener4 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (!codeInput4.getText().toString().isEmpty()) {
                    codeInput4.setText("");
                } else {
                    codeInput3.setText("");
                    codeInput3.requestFocus();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Same rule one box earlier: clear box 3, or step back to box 2.
     */
    private final View.OnKeyListener codeKeyListener3 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (!codeInput3.getText().toString().isEmpty()) {
                    codeInput3.setText("");
                } else {
                    codeInput2.setText("");
                    codeInput2.requestFocus();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Same rule: clear box 2, or step back to box 1.
     */
    private final View.OnKeyListener codeKeyListener2 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (!codeInput2.getText().toString().isEmpty()) {
                    codeInput2.setText("");
                } else {
                    codeInput1.setText("");
                    codeInput1.requestFocus();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * The first box has no previous box, so delete always just clears it.
     */
    private final View.OnKeyListener codeKeyListener1 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                codeInput1.setText("");
                return true;
            }
            return false;
        }
    };

    /**
     * Used for UserResponse bodies. The hub's countdown is updated only when a body exists, and a
     * null getter result sets remainingTimeout to null and posts nothing.
     */
    private void applyTimeoutFromResponse(UserResponse data) {
        Long timeout = 0l;
        if (data != null) {
            timeout = data.getRemainingTimeout();
            updateMainTimeout(timeout);
        }
        startTimeout(timeout);
    }

    /**
     * Same as the overload above, but reads getRemainingTime from an EmailChangeResponse.
     */
    private void applyTimeoutFromResponse(EmailChangeResponse data) {
        Long timeout = 0l;
        if (data != null) {
            timeout = data.getRemainingTime();
            updateMainTimeout(timeout);
        }
        startTimeout(timeout);
    }

    /**
     * Mirrors the new remaining time into the hub fragment, but only while hosted by MainActivity
     * and only if the hub is found in the activity's fragment manager.
     */
    private void updateMainTimeout(Long timeout) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            Fragment hubFragment = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (hubFragment instanceof ChildHubFragment) {
                ((ChildHubFragment) hubFragment).setRemainingTime(timeout);
            }
        }
    }

    /**
     * Marks the dialog as pending before anything else, so when the fragment is not resumed
     * onResume shows it later. With popAll true it records a login failure and uses a fixed
     * message; with false it uses the not-verified text raised by the timeout.
     */
    private void showLoginErrorDialog(Boolean popAll) {
        pendingLoginError = true;
        dismissErrorDialog();
        dismissLoginErrorDialog();
        if (popAll) {
            AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
            loginErrorDialog = MessageDialog.newInstance(getString(R.string.error),
                    "Cannot log in. Please try again later.");
        } else {
            loginErrorDialog = MessageDialog.newInstance(0, R.string.not_verify_email);
        }
        loginErrorDialog.setListener(createDismissListener(popAll));
        loginErrorDialog.setCancelable(false);
        // When resumed, the dialog is shown at once and the pending flag cleared; otherwise the
        // flag stays set for onResume.
        if (resumed) {
            loginErrorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            pendingLoginError = false;
        }
    }

    /**
     * Drops the previous login error dialog so at most one stays referenced.
     */
    private void dismissLoginErrorDialog() {
        if (loginErrorDialog != null) {
            loginErrorDialog.dismiss();
            loginErrorDialog = null;
        }
    }

    /**
     * Converts seconds to milliseconds: 90 becomes 90,000. The old runnable is removed first so
     * only one stays pending. A null or non-positive value is still stored but leaves any existing
     * timer in place.
     */
    private void startTimeout(Long timeout) {
        remainingTimeout = timeout;
        if (remainingTimeout != null && remainingTimeout > 0) {
            cancelTimeout();
            handler.postDelayed(timeoutRunnable, remainingTimeout * 1000);
        }
    }

    /**
     * Removing callbacks for a runnable that is not queued does nothing, so this can be called in
     * any state.
     */
    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Used for both errors and success notices. Same pending pattern as showLoginErrorDialog: the
     * dialog is built now and shown at once only when resumed.
     */
    private void showErrorDialog(int errorCode, String title, String message) {
        pendingMessage = true;
        dismissErrorDialog();
        errorDialog = MessageDialog.newInstance(errorCode, title, message);
        errorDialog.setCancelable(false);
        if (resumed) {
            errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            pendingMessage = false;
        }
    }

    /**
     * Acts only while resumed; while paused, the stale reference stays until showErrorDialog
     * overwrites it.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && resumed) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Mode 302 uses the flagged tracking call and mode 300 the plain one; modes 301 and 303 log no
     * page view.
     */
    private void logScreenView() {
        if (tag == 302) {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_email_verify,
                    null, false, getActivity());
        } else if (tag == 300) {
            AnalyticsTracker.getInstance().trackPage(PageName.pre_verify_email,
                    null, getActivity());
        }
    }

    private void logVerifySuccess() {
        if (tag == 302) {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_email_success,
                    null, false, getActivity());
        }
    }

    /**
     * Builds a new dialog only when none is showing, so overlapping calls share one dialog and one
     * hideProgress closes it.
     */
    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Safe to call repeatedly: once the field is null the call does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //SessionContract.Callback
    @Override
    public void onUserLoaded(UserResponse data) {
        // Mode 303 resend succeeded: restart the countdown from the returned data and report
        // success. resendCount is not used on this path.
        hideProgress();
        startTimeout(data.getRemainingTimeout());
        showErrorDialog(0, getString(R.string.success),
                getString(R.string.resend_successful));
    }

    @Override
    public void onSuccess() {
        // Shows a completion dialog whose OK button logs out through the presenter, passing this
        // fragment, and then dismisses the dialog.
        hideProgress();
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment fragment) {
            }

            @Override
            public void onPositive(DialogFragment fragment) {
            }

            // The dialog shows only its OK (neutral) button.
            @Override
            public void onNeutral(DialogFragment fragment) {
                presenter.logout(UserActivationFragment.this);
                fragment.dismiss();
            }
        };
        // Uses an empty title, and a different show tag from the other dialogs, which use the
        // simple class name.
        MessageDialog dialog = MessageDialog.newInstance("", getString(R.string.delete_account_completed));
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getCanonicalName());
    }

    @Override
    public void onError(LocalizedApiError error) {
        // Shows the presenter's error code and message through the shared dialog helper, which
        // defers the dialog while paused.
        hideProgress();
        showErrorDialog(error.getErrorCode(), getString(R.string.error),
                error.getErrorMessage());
    }
}
