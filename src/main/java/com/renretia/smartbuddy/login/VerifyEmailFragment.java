/*
 * Runs a four-digit email code screen in a password-reset flow. It reads an email and an expiry
 * time from its arguments and shows a countdown; when the countdown ends, input is disabled. It
 * sends the entered code to the server for checking. Each digit has its own field: typing moves
 * focus right and delete steps back left. Confirm and the keyboard's done action both go through
 * isCodeComplete, then a network check, then verifyCode, which on success adds
 * SubmitNewPasswordFragment over this one. Resend asks for a new code and restarts the countdown
 * with the returned expiry, and both requests share one progress dialog and one
 * CompositeDisposable.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.CodeResponse;
import com.renretia.smartbuddy.model.user.EmailCodeRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

/**
 * Handles its own button clicks through onClick, registered in onCreateView for back, resend and
 * confirm.
 */
public class VerifyEmailFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate and sent in both the verify and resend requests; stays
     * null when no arguments were given.
     */
    private String email;
    /**
     * Moves focus to the next view to the right once the focused field holds text. It reads the
     * activity's current focus rather than the field that changed, and casts it to EditText.
     */
    private TextWatcher focusAdvanceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The cast assumes focus is on one of the digit fields, which holds because this
            // watcher is attached only to them.
            EditText current = (EditText) getActivity().getCurrentFocus();
            if (current != null && current.length() > 0) {
                View next = current.focusSearch(View.FOCUS_RIGHT);
                if (next != null) {
                    next.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Handles the done action, which is attached only to the fourth field. Returning true consumes
     * the action; any other action returns false so the default handling runs.
     */
    private TextView.OnEditorActionListener enterKeyListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_DONE) {

                CommonUtils.hideKeyboard(view);

                // Submits only when all four fields hold text; otherwise isCodeComplete shows its
                // own error dialog.
                if (isCodeComplete()) {
                    submitCodeIfConnected();
                }

                return true;
            }
            return false;
        }
    };
    private EditText firstDigitField;
    private EditText secondDigitField;
    private EditText thirdDigitField;
    private EditText fourthDigitField;
    /**
     * Joined from the four fields by isCodeComplete. It survives view re-creation, so onCreateView
     * can refill the fields from it and resubmit.
     */
    private String enteredCode;
    /**
     * Starts at 1 in onCreate, is sent with each resend request and grows only after a successful
     * resend: the first resend sends 1, the second 2.
     */
    private int resendCount;
    /**
     * Shared by the verify and resend requests, with null meaning no dialog is showing. A request
     * creates a dialog only when this is null, so overlapping requests share one dialog.
     */
    private ProgressDialog progressDialog;
    private SmartBuddyApi2 verificationService;
    /**
     * Holds the subscriptions of both requests. onStop clears it and it can still be used
     * afterwards; onDestroy disposes it for good.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    private TextView otpTimeView;
    /**
     * Countdown length in seconds, taken from the arguments and then from each successful resend;
     * zero or less hides the timer text.
     */
    private int expirySeconds;
    private CountDownTimer countDownTimer;
    /**
     * Set to true on every tick and to false on finish and in onDestroy.
     */
    private boolean timerRunning = false;

    private View rootView;
    /**
     * Status bar colour from before this screen changed it, restored in onDestroyView; 0 is
     * treated as nothing saved.
     */
    private int savedStatusBarColor;

    /**
     * The argument keys written here must match the ones read back in onCreate exactly, or the
     * values come back as null and 0.
     */
    public static VerifyEmailFragment newInstance(
            String email, int expirySeconds) {
        VerifyEmailFragment fragment = new VerifyEmailFragment();

        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_EMAIL", email);
        args.putInt("com.renretia.smartbuddy.args.ARG_SESSION", expirySeconds);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the next line, which overwrites the colour; in the other order the saved
        // value would be the new white.
        savedStatusBarColor = AppUtils.getInstance().getStatusBarColor2(getActivity());

        AppUtils.getInstance().setStatusBarColor(R.color.white_color_1, getActivity());

        // Without arguments, email stays null and expirySeconds stays 0, so startCountdown hides
        // the timer instead of starting one.
        if (getArguments() != null) {
            String country = getArguments().getString("com.nets.smartbuddy.args.ARG_EMAIL");
            email = country;
            expirySeconds = getArguments().getInt("com.renretia.smartbuddy.args.ARG_SESSION");
        }

        verificationService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        resendCount = 1;
    }

    /**
     * Needs the views from onCreateView, so it may run only after them. For example, expirySeconds
     * 120 gives a 120000 ms timer ticking every 1000 ms.
     */
    private void startCountdown() {
        if (expirySeconds > 0) {

            updateInputState(true);
            otpTimeView.setVisibility(View.VISIBLE);

            // Cancelling the old timer matters on resend; otherwise two timers would both write to
            // otpTimeView and the older one would finish first and disable input.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(1000L * expirySeconds, 1000L) {
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                    // Converts to whole seconds, for example 95400 ms to 95. toMinutesAndSeconds
                    // supplies the minutes and seconds for the formatted text.
                    int diff = (int) millisUntilFinished / 1000;
                    int[] minutesAndSeconds = AppUtils.getInstance().toMinutesAndSeconds(diff);
                    int minutes = minutesAndSeconds[0];
                    int seconds = minutesAndSeconds[1];
                    otpTimeView.setText(getString(R.string.code_will_expire_in_time, minutes, seconds));
                }

                // On expiry the fields and confirm button are disabled, so the only way on is
                // resend, which restarts this countdown.
                public void onFinish() {
                    timerRunning = false;
                    otpTimeView.setText(getString(R.string.code_expired_please_resend));

                    updateInputState(false);
                }
            };

            countDownTimer.start();
        } else {
            otpTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * true enables the four fields and confirm with blue styling; false greys them out. Each call
     * logs one analytics event, VERIFY or VERIFY_EXPIRED, so every countdown start and every
     * expiry is tracked once.
     */
    private void updateInputState(boolean valid) {
        firstDigitField.setEnabled(valid);
        secondDigitField.setEnabled(valid);
        thirdDigitField.setEnabled(valid);
        fourthDigitField.setEnabled(valid);

        int editTextBg;
        int confirmButtonTextColor;
        int confirmButtonBg;

        if (valid) {
            //analytics tracking
            AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_forgot_password_verify_email, PageName.ForgotPasswordEvent.VERIFY.getValue(), getActivity());
            editTextBg = R.drawable.bg_mid_blue_stroke_radius;
            confirmButtonTextColor = android.R.color.white;
            confirmButtonBg = R.drawable.bg_mid_blue_radius_button;
        } else {
            //analytics tracking
            AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_forgot_password_verify_email, PageName.ForgotPasswordEvent.VERIFY_EXPIRED.getValue(), getActivity());
            editTextBg = R.drawable.bg_grey_stroke_radius;
            confirmButtonTextColor = R.color.border_color;
            confirmButtonBg = R.drawable.bg_disable_radius_button;
        }

        firstDigitField.setBackgroundResource(editTextBg);
        secondDigitField.setBackgroundResource(editTextBg);
        thirdDigitField.setBackgroundResource(editTextBg);
        fourthDigitField.setBackgroundResource(editTextBg);

        // Looked up from rootView on each call instead of being kept in a field.
        Button confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(valid);
        confirmButton.setTextColor(ContextCompat.getColor(getActivity(), confirmButtonTextColor));
        confirmButton.setBackgroundResource(confirmButtonBg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_verify_email, container, false);

        TextView descriptionView = (TextView) rootView.findViewById(R.id.txt_desc);

        firstDigitField = (EditText) rootView.findViewById(R.id.et_code1);
        secondDigitField = (EditText) rootView.findViewById(R.id.et_code2);
        thirdDigitField = (EditText) rootView.findViewById(R.id.et_code3);
        fourthDigitField = (EditText) rootView.findViewById(R.id.et_code4);
        otpTimeView = (TextView) rootView.findViewById(R.id.txt_otp_time);

        TextView titleView = (TextView) rootView.findViewById(R.id.txt_title);
        titleView.setText(R.string.verify_email);

        // The description depends only on whether an email was passed.
        if(!TextUtils.isEmpty(email)) {
            descriptionView.setText(getString(R.string.we_sent_verify_email_please_check_inbox));
        }else{
            descriptionView.setText(R.string.please_check_inbox);
        }

        // enteredCode is set only by isCodeComplete, so text here means this fragment instance had
        // a code entered in an earlier view. It puts one character per field, for example "4827"
        // gives 4, 8, 2, 7, and resubmits. The length checks keep substring in range for shorter
        // strings.
        if(!TextUtils.isEmpty(enteredCode)) {
            if (enteredCode.length() > 0)
                firstDigitField.setText(enteredCode.substring(0, 1));

            if (enteredCode.length() > 1)
                secondDigitField.setText(enteredCode.substring(1, 2));

            if (enteredCode.length() > 2)
                thirdDigitField.setText(enteredCode.substring(2, 3));

            if (enteredCode.length() > 3)
                fourthDigitField.setText(enteredCode.substring(3, 4));

            submitCodeIfConnected();
        }

        // Attached after the refill above, so those setText calls don't trigger focus moves.
        firstDigitField.addTextChangedListener(focusAdvanceWatcher);
        secondDigitField.addTextChangedListener(focusAdvanceWatcher);
        thirdDigitField.addTextChangedListener(focusAdvanceWatcher);
        fourthDigitField.addTextChangedListener(focusAdvanceWatcher);
        fourthDigitField.setOnEditorActionListener(enterKeyListener);

        rootView.findViewById(R.id.btn_back).setOnClickListener(VerifyEmailFragment.this);
        rootView.findViewById(R.id.btn_resend).setOnClickListener(VerifyEmailFragment.this);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(VerifyEmailFragment.this);

        // Backspace handling is set here after the fields are found, because the listeners refer
        // to the fields directly.
        setupBackspaceListeners();

        // Runs last because it styles the fields and confirm button, which must already be found.
        startCountdown();

        return rootView;
    }

    /**
     * For fields two to four, a delete on a field with text clears it and keeps focus; on an empty
     * field it clears the left neighbour and moves focus there. Only ACTION_DOWN is handled, so
     * one press acts once, and returning true stops the default delete from also running. Other
     * keys return false.
     */
    private void setupBackspaceListeners() {
        fourthDigitField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_DEL) {


                        if (!fourthDigitField.getText().toString().isEmpty()) {
                            fourthDigitField.setText("");
                        } else {
                            thirdDigitField.setText("");
                            thirdDigitField.requestFocus();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        thirdDigitField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_DEL) {

                        if (!thirdDigitField.getText().toString().isEmpty()) {
                            thirdDigitField.setText("");
                        } else {
                            secondDigitField.setText("");
                            secondDigitField.requestFocus();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        secondDigitField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_DEL) {

                        if (!secondDigitField.getText().toString().isEmpty()) {
                            secondDigitField.setText("");
                        } else {
                            firstDigitField.setText("");
                            firstDigitField.requestFocus();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        // The first field has no left neighbour, so delete just clears it.
        firstDigitField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        firstDigitField.setText("");

                        return true;
                    }
                }

                return false;
            }
        });
    }
    /**
     * Clearing here cancels requests that are still running, so their callbacks no longer arrive
     * while the screen is stopped; the showing dialog is dismissed too.
     */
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
        // Cancelling stops onTick and onFinish from touching otpTimeView after the fragment is
        // destroyed.
        timerRunning = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // A saved colour of 0 counts as none, so a fixed colour resource is set instead.
        if(savedStatusBarColor != 0) {
            AppUtils.getInstance().setStatusBarColorValue(savedStatusBarColor, getActivity());
        }else{
            //for default color toolbar
            AppUtils.getInstance().setStatusBarColor(R.color.red_chart_start_color, getActivity());
        }

        super.onDestroyView();

        // When a target fragment was set, it gets request code 1405 with RESULT_OK. This happens
        // only when the fragment found in main_container is a VerifyEmailFragment.
        if (getTargetFragment() != null) {

            if (getFragmentManager() != null) {
                if (getFragmentManager().findFragmentById(R.id.main_container) instanceof VerifyEmailFragment) {
                    getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Runs for every click before the button is identified.
        CommonUtils.hideKeyboard(view);

        switch (view.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_confirm:

                if (isCodeComplete()) {
                    submitCodeIfConnected();
                }

                break;
            case R.id.btn_resend:
                resendCodeIfConnected();
                break;
        }
    }

    /**
     * Sends the "email" type, the email and enteredCode, which isCodeComplete must have set first.
     * The request runs on the io scheduler and its results arrive on the main thread.
     */
    private void verifyCode() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        EmailCodeRequest codeRequest = new EmailCodeRequest("email",email, enteredCode);
        verificationService.verifyPassword(codeRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<CodeResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        // Registering the subscription here is what lets onStop and onDestroy
                        // cancel it.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(retrofit2.Response<CodeResponse> response) {

                        // Only HTTP 200 is examined further; any other status shows the
                        // service-unavailable message with that status code.
                        if (response.code() == 200) {
                            // The result status is read from the response headers, and an error
                            // code of 0 means the code was accepted.
                            ApiError error = ApiError.fromResponse(response.headers());

                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    // The response body supplies the expiry and token that the
                                    // next screen needs.
                                    Fragment nextFragment = SubmitNewPasswordFragment.newInstance(
                                            response.body().getExpirySeconds(),
                                            response.body().getToken());

                                    if (getFragmentManager() != null) {

                                        // The next screen's target is the login fragment found by
                                        // tag, with LogInFragment checked before LogInFragment2,
                                        // under request code 1405. If neither is found, no target
                                        // is set.
                                        if (getFragmentManager().findFragmentByTag(LogInFragment.class.getSimpleName()) instanceof LogInFragment) {
                                            nextFragment.setTargetFragment(
                                                    getFragmentManager().findFragmentByTag(LogInFragment.class.getSimpleName()),
                                                    1405);
                                        } else if (getFragmentManager().findFragmentByTag(LogInFragment2.class.getSimpleName()) instanceof LogInFragment2) {
                                            nextFragment.setTargetFragment(
                                                    getFragmentManager().findFragmentByTag(LogInFragment2.class.getSimpleName()),
                                                    1405);
                                        }

                                        // The next screen is added and this one hidden, rather
                                        // than replaced, so this fragment keeps its state. The
                                        // back-stack entry lets the back button pop to this
                                        // screen, using the pop animations.
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                                                R.animator.slide_in_right, R.animator.slide_out_left);
                                        ft.add(R.id.main_container, nextFragment, SubmitNewPasswordFragment.class.getSimpleName());
                                        ft.addToBackStack(SubmitNewPasswordFragment.class.getSimpleName());
                                        ft.hide(VerifyEmailFragment.this);
                                        ft.commit();
                                    }
                                } else {
                                    // The server's error code and message go to the dialog
                                    // together.
                                    MessageDialog.newInstance(error.getErrorCode(),
                                            getString(R.string.error), error.getErrorMessage()).show(
                                            getFragmentManager(),
                                            MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(
                                    getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable,
                                            response.code())).show(
                                    getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        }
                    }

                    // RxJava calls either onError or onComplete, never both, so the dialog is
                    // dismissed on each ending path.
                    @Override
                    public void onError(Throwable t) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Shows the throwable's own message as the error text.
                        MessageDialog.newInstance(
                                getString(R.string.error), t.getMessage()).show(
                                getFragmentManager(), MessageDialog.class.getSimpleName());
                    }

                    @Override
                    public void onComplete() {
                        // Runs after onNext, so the dialog stays up while any next screen or
                        // message dialog is being shown.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * Like verifyCode, but it calls requestPasswordReset with resendCount in place of the entered
     * code.
     */
    private void resendCode() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        EmailCodeRequest codeRequest = new EmailCodeRequest("email",email, resendCount);
        verificationService.requestPasswordReset(codeRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<CodeResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(retrofit2.Response<CodeResponse> response) {

                        if (response.code() == 200) {
                            ApiError error = ApiError.fromResponse(response.headers());

                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    // Counted only after the server accepts the resend.
                                    resendCount++;

                                    //reset timer
                                    expirySeconds = response.body().getExpirySeconds();
                                    // Restarting re-enables input even after expiry, because
                                    // startCountdown calls updateInputState(true) when the expiry
                                    // is positive.
                                    startCountdown();

                                    MessageDialog.newInstance(R.string.success,
                                            R.string.resend_successful).show(
                                            getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else {
                                    MessageDialog.newInstance(error.getErrorCode(),
                                            getString(R.string.error), error.getErrorMessage()).show(
                                            getFragmentManager(),
                                            MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(
                                    getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable,
                                            response.code())).show(
                                    getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        MessageDialog.newInstance(
                                getString(R.string.error), t.getMessage()).show(
                                getFragmentManager(), MessageDialog.class.getSimpleName());
                    }

                    @Override
                    public void onComplete() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * It has two side effects: it shows an error dialog when any field is empty, and it sets
     * enteredCode when all four are filled. It checks only that each field is non-empty, not what
     * the characters are.
     */
    private boolean isCodeComplete() {
        String firstDigit = firstDigitField.getText().toString();
        String secondDigit = secondDigitField.getText().toString();
        String thirdDigit = thirdDigitField.getText().toString();
        String fourthDigit = fourthDigitField.getText().toString();

        if (TextUtils.isEmpty(firstDigit) ||
                TextUtils.isEmpty(secondDigit) ||
                TextUtils.isEmpty(thirdDigit) ||
                TextUtils.isEmpty(fourthDigit)) {
            MessageDialog.newInstance(
                    R.string.error, R.string.please_enter_activation_code).show(
                    getFragmentManager(), MessageDialog.class.getSimpleName());

            return false;
        } else {
            // For example, fields holding 1, 2, 3, 4 give "1234".
            enteredCode = firstDigit + secondDigit + thirdDigit + fourthDigit;
            return true;
        }
    }

    /**
     * Checks the network before verifyCode. When offline, only a connection error dialog is shown
     * and no progress dialog appears.
     */
    private void submitCodeIfConnected() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            verifyCode();
        } else {
            MessageDialog.newInstance(
                    R.string.error, R.string.connection_error).show(
                    getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Same network check as for verifying, but it leads to resendCode.
     */
    private void resendCodeIfConnected() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            resendCode();
        } else {
            MessageDialog.newInstance(
                    R.string.error, R.string.connection_error).show(
                    getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }
}
