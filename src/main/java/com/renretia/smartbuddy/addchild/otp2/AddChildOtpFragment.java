/*
 * Runs the one-time-password step of adding a child: it shows six single-digit boxes, the phone
 * number and a countdown, sends the typed code for verification, and on success shows a
 * confirmation dialog and then opens the additional-info screen. A verify result lands in
 * otpResponse or errorMessage and is handled through handleOtpResponse or showPendingError.
 * Because onStop sets submitPending, onResume can replay a result that arrived while the screen
 * was stopped. A code received from outside is kept in pendingOtp and only written into the boxes
 * once the enter animation has finished. onCreate must read the arguments before onCreateView
 * builds the views, timer and services that every click handler uses.
 */
package com.renretia.smartbuddy.addchild.otp2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.child.navigation.AddChildFragment;
import com.renretia.smartbuddy.concessioncard.otp.ConcessionCardOtpView;
import com.renretia.smartbuddy.childadding.additionalinfo.AdditionalChildInfoFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.OtpSession;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.NotificationHelper;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import retrofit2.Response;

/**
 * Acts as its own click listener for the back, resend, submit and container views. As a
 * ConcessionCardCallback, it can have an activation code pushed in from outside through
 * forwardConcessionCardOtp.
 */
public class AddChildOtpFragment extends AddChildFragment implements View.OnClickListener, ConcessionCardOtpView.ConcessionCardCallback {

    private View rootView;
    private TextView otpTimeText, phoneText;
    private LinearLayout otpContainer;
    private EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6;
    private ChildInformationResponse childSession;
    private ChildInformationRequest childRequest;
    /**
     * Rebuilt from scratch by each collectOtpCode call and sent as the code in the verify request.
     */
    private String otpCode;
    /**
     * Chooses the analytics section, dashboard or settings. It stays true when the argument is
     * missing.
     */
    private boolean fromDashboard = true;
    private boolean isSelectedWatch = false;
    /**
     * Plain card digits kept as a char array so navigateToAdditionalInfo can overwrite them in
     * place. The mapper encrypts them, and showConfirmDialog shows them in part.
     */
    private char[] chipNumber;
    private char[] password;

    private SmartBuddyApi childOtpService;
    private SmartBuddyApi2 childInfoService;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private PrefsStore userSession;
    private ProgressDialog progressDialog;
    private CountDownTimer otpTimer;
    /**
     * Boxed flags that onCreateView sets to false. otpResultPending is set when a verify request
     * goes out and cleared once its result or error has been shown. submitPending is set by onStop
     * and cleared by onResume.
     */
    private Boolean submitPending, otpResultPending;
    /**
     * True from the first timer tick until onFinish or onDestroy. The resend button uses it to
     * choose between the session resend and the concession-card path.
     */
    private boolean timerRunning = false;
    /**
     * Sent with the session id on each session-based resend. It goes up after each successful
     * session resend and is set to 0 after a concession-card resend.
     */
    private int resendCount = 1;
    /**
     * Set by the verify onError and cleared before each submit. An empty value means there is no
     * pending error to show.
     */
    private String errorMessage = "";
    /**
     * Latest verify response. It is kept in a field so onResume can feed it to handleOtpResponse
     * again after the screen was stopped.
     */
    private Response<ChildOTPResponse> otpResponse;
    /**
     * Held apart from the composite disposables, so onStop's clear() does not cancel an in-flight
     * verify call; only onDestroy disposes it.
     */
    private io.reactivex.disposables.Disposable otpDisposable;
    /**
     * Listener for the cancel-confirmation dialog opened by the back button. Yes pops the entire
     * back stack, and No only records the click.
     */
    private MessageDialog.DialogActionListener cancelDialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onNegative(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnAddChild_Cancel_No_otp, null, getActivity());
        }

        @Override
        public void onPositive(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnAddChild_Cancel_Yes_otp, null, getActivity());
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, leaving the
            // whole add-child flow.
            getFragmentManager().popBackStack(null, getFragmentManager().POP_BACK_STACK_INCLUSIVE);
        }

        @Override
        public void onNeutral(DialogFragment dialog) {

        }
    };

    private Observer<Response<ChildOTPResponse>> otpCallback = new Observer<Response<ChildOTPResponse>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // The disposable is stored rather than added to the composite, so a verify in progress
            // survives onStop.
            otpDisposable = d;
        }

        @Override
        public void onNext(Response<ChildOTPResponse> value) {
            progressDialog.dismiss();
            // The response is saved before it is handled so a later onResume can replay it if the
            // screen was stopped in between.
            otpResponse = value;
            if (getActivity() != null) {
                // Posting to the main looper runs handleOtpResponse on a later turn of the main
                // loop rather than inside this callback. It is skipped when the fragment has no
                // activity.
                new Handler(getActivity().getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                handleOtpResponse();
                            }
                        });
            }
        }

        @Override
        public void onError(Throwable e) {
            progressDialog.dismiss();
            // IOException covers network failures such as timeouts and refused connections, which
            // get the network-unavailable text; any other error shows its own message.
            if (e instanceof IOException) {
                errorMessage = getResources().getString(R.string.network_not_available);
            } else {
                errorMessage = e.getMessage();
            }
            showPendingError();
        }

        @Override
        public void onComplete() {

        }
    };

    private Observer<Response<ChildInformationResponse>> resendCallback = new Observer<Response<ChildInformationResponse>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // Added to the composite, so onStop's clear() cancels an unfinished resend.
            disposables.add(d);
        }

        @Override
        public void onNext(Response<ChildInformationResponse> value) {
            progressDialog.dismiss();
            if (value != null) {
                // Only HTTP 200 is read further; the result of the call is carried in an ApiError
                // parsed from the headers, and code 0 means success.
                if (value.code() == 200) {

                    ApiError error = ApiError.fromResponse(value.headers());

                    if (error != null) {
                        if (error.getErrorCode() == 0) {
                            ChildInformationResponse session = value.body();
                            if (session != null) {
                                // Success replaces childSession with the new session, turns the
                                // inputs back on and restarts the countdown. The success dialog is
                                // shown even when the body is null.
                                resendCount++;
                                childSession = session;
                                setOtpInputsEnabled(true);
                                timerRunning = false;

                                if (otpTimer != null) {
                                    // Calling onTick by hand refreshes the remaining-time text and
                                    // sets timerRunning at once. start() then restarts the
                                    // countdown over the duration given when the timer was built
                                    // in initViews.
                                    otpTimer.onTick(childSession.getTimeout() * 1000L);
                                    otpTimer.start();
                                }
                            }
                            MessageDialog.newInstance(R.string.success, R.string.otp_resend_success)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (error.getErrorCode() == 5005) {
                            MessageDialog messageDialog = MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage());
                            messageDialog.setListener(new MessageDialog.DialogActionListener() {
                                @Override
                                public void onNegative(DialogFragment dialog) {

                                }

                                @Override
                                public void onPositive(DialogFragment dialog) {

                                }

                                @Override
                                public void onNeutral(DialogFragment dialog) {

                                    getFragmentManager().popBackStack();
                                }
                            });
                            messageDialog
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else {
                    // Any status other than 200 shows the service-unavailable text with the status
                    // code filled in.
                    MessageDialog.newInstance(getString(R.string.error),
                            getResources().getString(R.string.service_temporarily_unavailable, value.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            progressDialog.dismiss();
            // SocketTimeoutException is a subclass of IOException, so it must be tested first or
            // it would fall into the connection-error branch.
            if (e instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof IOException) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Set only when the enter animation ends. Until then displayOtpCode stores the code but does
     * not write into the boxes.
     */
    private boolean animationFinished = false;
    /**
     * Last code passed to displayOtpCode. It is replayed when the enter animation ends and in
     * onResume if the last box is still empty.
     */
    private String pendingOtp = null;

    /**
     * Shared by the live verify callback and by onResume. It clears otpResultPending first, so a
     * result already handled is not shown again. A 200 with error code 0 and a body opens the
     * confirmation dialog; other outcomes show an error dialog.
     */
    private void handleOtpResponse() {
        if (otpResponse != null) {
            otpResultPending = false;
            if (otpResponse.code() == 200) {
                ApiError error = ApiError.fromResponse(otpResponse.headers());
                if (error != null) {
                    if (error.getErrorCode() == 0) {
                        final ChildOTPResponse session = otpResponse.body();
                        if (session != null) {
                            showConfirmDialog(session);
                        }
                    } else {
                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            } else {
                MessageDialog.newInstance(getString(R.string.error),
                        getResources().getString(R.string.service_temporarily_unavailable, otpResponse.code()))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Builds the confirmation text from the chip number. A chip card shows the child's name and
     * only the last four digits, for example "1234567812345678" becomes "5678", and a number
     * shorter than four is shown whole. Other cards show the formatted full number under the card
     * type's display name. No dialog appears when childRequest is null. In both dialogs only the
     * neutral button acts: it dismisses the dialog and moves on.
     */
    private void showConfirmDialog(final ChildOTPResponse session) {
        String chipNum = "";

        if (chipNumber != null && chipNumber.length > 0) {
            chipNum = String.valueOf(chipNumber);
        }

        if (childRequest != null) {
            if (childRequest.isChipCard()) {
                if (chipNum.length() >= 4) {
                    int length = chipNum.length();
                    chipNum = chipNum.substring(length - 4, length);
                }

                String childName = childRequest.getChildName();
                showDialogWithListener(0,
                        getString(R.string.notify_active_title),
                        getString(R.string.notify_active_content, childName, chipNum),
                        new MessageDialog.DialogActionListener() {
                            @Override
                            public void onNegative(DialogFragment dialog) {

                            }

                            @Override
                            public void onPositive(DialogFragment dialog) {

                            }

                            @Override
                            public void onNeutral(DialogFragment dialog) {
                                // dismissAllowingStateLoss avoids a state-loss exception if the
                                // dialog is closed after state has been saved.
                                dialog.dismissAllowingStateLoss();
                                navigateToAdditionalInfo(session);
                            }
                        });

            } else {
                showDialogWithListener(0,
                        getString(R.string.notify_link_title, CardTypes.getDisplayName(childRequest.getCardType(), getActivity())),
                        getString(R.string.notify_link_content, AppUtils.getInstance().formatCardNumber(chipNum)),
                        new MessageDialog.DialogActionListener() {
                            @Override
                            public void onNegative(DialogFragment dialog) {

                            }

                            @Override
                            public void onPositive(DialogFragment dialog) {

                            }

                            @Override
                            public void onNeutral(DialogFragment dialog) {
                                dialog.dismissAllowingStateLoss();
                                navigateToAdditionalInfo(session);
                            }
                        });
            }
        }
    }

    /**
     * Set once the flow moves past this screen, so onDestroyView does not report back to the
     * target fragment.
     */
    private boolean navigatedToNext = false;

    /**
     * Fills the boxes with the child id's digits when their count matches the boxes, and records
     * which activation-success page was reached. It overwrites both secret char arrays with
     * spaces, sets navigatedToNext, and adds the additional-info fragment on top of this one.
     */
    private void navigateToAdditionalInfo(ChildOTPResponse session) {
        displayOtpCode(String.valueOf(session.getChildId()));
        trackActivationResult(session.getCredentialLogin());

        if (chipNumber != null) {
            Arrays.fill(chipNumber, ' ');
        }
        if (password != null) {
            Arrays.fill(password, ' ');
        }
        navigatedToNext = true;

        Fragment fragment = AdditionalChildInfoFragment.newInstance(session.getChildId() + "", childRequest, isSelectedWatch);

        if (getTargetFragment() instanceof ChildHubFragment) {
            // The hub target is handed down with the same request code that onDestroyView uses, so
            // the hub hears from whichever screen ends the flow.
            fragment.setTargetFragment(getTargetFragment(), 1405);
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction
                .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);

        // add() rather than replace() keeps this fragment alive underneath. That is why onResume
        // and onStop first check whether this fragment is still the top one in the container.
        fragmentTransaction.add(R.id.main_container, fragment, FragmentTag.AddingChildAdditionalInfoFragment.getName());
        fragmentTransaction.addToBackStack(FragmentTag.AddingChildAdditionalInfoFragment.getName());
        fragmentTransaction.commit();
    }


    /**
     * Shows errorMessage and marks the pending result as handled. When the message is empty
     * nothing happens, so it is safe to call from onResume without checking first.
     */
    private void showPendingError() {
        if (!TextUtils.isEmpty(errorMessage)) {
            otpResultPending = false;
            MessageDialog.newInstance(getString(R.string.error), errorMessage)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Packs the request, session, chip number and two flags under the same keys that onCreate
     * reads back. isAddSelfOrAddNewChild ends up in fromDashboard.
     */
    public static AddChildOtpFragment newInstance(ChildInformationRequest childInfo, ChildInformationResponse session,
                                                  boolean isAddSelfOrAddNewChild, char[] chipNumber, boolean isSelected) {
        AddChildOtpFragment addChildOtpFragment = new AddChildOtpFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.renretia.smartbuddy.args.ARG_SESSION", session);
        arguments.putParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST", childInfo);
        arguments.putCharArray("com.nets.smartbuddy.args.ARG_CHIP_NUMBER", chipNumber);
        arguments.putBoolean("com.nets.smartbuddy.actions.ADDING_CHILD_SOURCE", isAddSelfOrAddNewChild);
        arguments.putBoolean("com.nets.smartbuddy.args.ARG_IS_SELECTED_WATCH", isSelected);
        addChildOtpFragment.setArguments(arguments);
        return addChildOtpFragment;
    }

    /**
     * Any text in the watched box moves focus to nextView. This gives forward auto-advance as each
     * digit is typed, including when displayOtpCode fills the boxes.
     */
    private TextWatcher createOtpWatcher(final EditText nextView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    nextView.requestFocus();
                }
            }
        };
    }

    @Override
    public void forwardConcessionCardOtp(ConcessionCardOTP card) {

        NotificationHelper.cancelAllNotifications(getActivity());
        NotificationHelper notificationHelper = new NotificationHelper(getActivity());

        notificationHelper.showNotification(card.getTitle(), card.getShortDesc()
                , System.currentTimeMillis(), card.getBadge(),
                new Intent(getActivity(), MainActivity.class));

        displayOtpCode(card.getActivationCode());
    }

    /**
     * Always remembers the code so it can be shown later. It writes into the boxes only when the
     * container exists, the enter animation is done and the code length equals the box count:
     * "123456" fills six boxes, while "12345" leaves them unchanged. Children that are not
     * EditText are skipped.
     */
    private void displayOtpCode(String otp) {
        pendingOtp = otp;
        if (otp != null && otpContainer != null && animationFinished) {
            char[] codes = otp.toCharArray();
            if (otpContainer.getChildCount() == codes.length) {
                for (int i = 0; i < codes.length; i++) {
                    if (otpContainer.getChildAt(i) instanceof EditText) {
                        EditText editText = ((EditText) otpContainer.getChildAt(i));
                        editText.setText(String.valueOf(codes[i]));
                    }
                }
            }
        }
    }

    /**
     * Restores state from the arguments, with fromDashboard defaulting to true. It then records
     * the regular OTP page view.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            childSession = getArguments().getParcelable("com.renretia.smartbuddy.args.ARG_SESSION");
            childRequest = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST");
            fromDashboard = getArguments().getBoolean("com.nets.smartbuddy.actions.ADDING_CHILD_SOURCE", true);
            chipNumber = getArguments().getCharArray("com.nets.smartbuddy.args.ARG_CHIP_NUMBER");
            password = getArguments().getCharArray("com.nets.smartbuddy.args.ARG_PASSWORD");
            isSelectedWatch = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_SELECTED_WATCH");
        }

        trackAddChildOtp(false);
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Entering uses slide-in and leaving uses slide-out; the listener matters only for the
        // enter case.
        int animId = enter ? R.animator.slide_in_left : R.animator.slide_out_left;
        final Animator anim = AnimatorInflater.loadAnimator(getActivity(), animId);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (enter) {
                    // Once the slide-in ends, a code that arrived during the animation is written
                    // into the boxes.
                    animationFinished = true;
                    if (pendingOtp != null) {
                        displayOtpCode(pendingOtp);
                    }
                }
            }
        });
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_child_otp, container, false);
        // Resets both pending flags for each new view, so nothing from an earlier view is
        // replayed.
        otpResultPending = submitPending = false;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initViews();

        addOtpWatchers();

        rootView.findViewById(R.id.btn_resent_otp).setOnClickListener(this);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);

        return rootView;
    }

    /**
     * Creates the disposables, API services, session store and a non-cancelable progress dialog.
     * It finds the views and sets the suggestion text for non-chip cards. When a session exists it
     * shows the phone number and starts the countdown. initViews must run before addOtpWatchers
     * and before any click, because they use what it builds.
     */
    private void initViews() {

        disposables = new io.reactivex.disposables.CompositeDisposable();
        childOtpService = ApiClientFactory.createService(SmartBuddyApi.class);
        childInfoService = ApiClientFactory.createService(SmartBuddyApi2.class);

        userSession = PrefsStore.getInstance(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");

        TextView headerText = (TextView) rootView.findViewById(R.id.txt_title);
        headerText.setText(R.string.one_time_password);

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        otpContainer = (LinearLayout) rootView.findViewById(R.id.ll_group_otp);

        otpTimeText = (TextView) rootView.findViewById(R.id.txt_otp_time);
        phoneText = (TextView) rootView.findViewById(R.id.txt_phone_number);

        if (childRequest != null && !childRequest.isChipCard()) {
            TextView otpSuggest = (TextView) rootView.findViewById(R.id.txt_suggestion);
            otpSuggest.setText(R.string.otp_concession_card_suggestion);
        }

        if (childSession != null) {
            phoneText.setText(childSession.getPhoneNumber() != null ? childSession.getPhoneNumber() : "");
            // The timeout is in seconds and is turned into milliseconds, with one tick per second;
            // a timeout of 120 gives a 120000 ms countdown. Each tick shows the whole seconds
            // left, so 45500 ms shows 45.
            otpTimer = new CountDownTimer(childSession.getTimeout() * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                    otpTimeText.setText(getString(R.string.otp_time_out, millisUntilFinished / 1000L));
                }

                @Override
                public void onFinish() {
                    timerRunning = false;
                    otpTimeText.setText(getString(R.string.expire_otp_time));

                    // On expiry the boxes and the submit button are disabled, which also records
                    // the expired-OTP page.
                    setOtpInputsEnabled(false);
                }
            };
            otpTimer.start();
        }

        otpDigit1 = (EditText) rootView.findViewById(R.id.edtCode1);
        otpDigit2 = (EditText) rootView.findViewById(R.id.edtCode2);
        otpDigit3 = (EditText) rootView.findViewById(R.id.edtCode3);
        otpDigit4 = (EditText) rootView.findViewById(R.id.edtCode4);
        otpDigit5 = (EditText) rootView.findViewById(R.id.edtCode5);
        otpDigit6 = (EditText) rootView.findViewById(R.id.edtCode6);

        rootView.findViewById(R.id.ll_container).setOnClickListener(this);

        setupBackspaceListeners();
    }

    /**
     * Turns the six boxes and the submit button on or off and switches their backgrounds and text
     * color. Each call also records a page view: the regular OTP page when enabling and the
     * expired page when disabling.
     */
    private void setOtpInputsEnabled(boolean enable) {
        otpDigit1.setEnabled(enable);
        otpDigit2.setEnabled(enable);
        otpDigit3.setEnabled(enable);
        otpDigit4.setEnabled(enable);
        otpDigit5.setEnabled(enable);
        otpDigit6.setEnabled(enable);

        int bgEditText, colorText, btnBgID;
        if (enable) {
            trackAddChildOtp(false);
            bgEditText = R.drawable.bg_mid_blue_stroke_radius;
            colorText = android.R.color.white;
            btnBgID = R.drawable.bg_mid_blue_radius_button;
        } else {
            trackAddChildOtp(true);
            bgEditText = R.drawable.bg_grey_stroke_radius;
            colorText = R.color.border_color;
            btnBgID = R.drawable.bg_disable_radius_button;
        }

        otpDigit1.setBackgroundResource(bgEditText);
        otpDigit2.setBackgroundResource(bgEditText);
        otpDigit3.setBackgroundResource(bgEditText);
        otpDigit4.setBackgroundResource(bgEditText);
        otpDigit5.setBackgroundResource(bgEditText);
        otpDigit6.setBackgroundResource(bgEditText);

        Button submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        submitButton.setEnabled(enable);
        submitButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), colorText));
        submitButton.setBackgroundResource(btnBgID);
    }

    /**
     * Gives each box backward deletion. A delete key-down clears the box if it has text; otherwise
     * it clears the previous box and moves focus there. The first box only clears itself.
     * Returning true consumes the key so the default delete does not also run.
     */
    private void setupBackspaceListeners() {
        otpDigit6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {
                    if (!((EditText) v).getText().toString().isEmpty()) {
                        otpDigit6.setText("");
                    } else {
                        otpDigit5.setText("");
                        otpDigit5.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        otpDigit5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {

                    if (!((EditText) v).getText().toString().isEmpty()) {
                        otpDigit5.setText("");
                    } else {
                        otpDigit4.setText("");
                        otpDigit4.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        otpDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {

                    if (!((EditText) v).getText().toString().isEmpty()) {
                        otpDigit4.setText("");
                    } else {
                        otpDigit3.setText("");
                        otpDigit3.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        otpDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {

                    if (!((EditText) v).getText().toString().isEmpty()) {
                        otpDigit3.setText("");
                    } else {
                        otpDigit2.setText("");
                        otpDigit2.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        otpDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {

                    if (!((EditText) v).getText().toString().isEmpty()) {
                        otpDigit2.setText("");
                    } else {
                        otpDigit1.setText("");
                        otpDigit1.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        otpDigit1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DEL) {
                    otpDigit1.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Joins the boxes' text in order into otpCode and stops at the first empty box, returning
     * false. For example, boxes 1, 2, empty, 4 return false and leave otpCode as "12". Every child
     * of the container is cast to EditText.
     */
    private boolean collectOtpCode() {
        boolean result = true;
        otpCode = "";
        for (int i = 0; i < otpContainer.getChildCount(); i++) {
            if (TextUtils.isEmpty(((EditText) otpContainer.getChildAt(i)).getText().toString())) {
                result = false;
                break;
            } else {
                otpCode += ((EditText) otpContainer.getChildAt(i)).getText().toString();
            }
        }
        return result;
    }

    private void addOtpWatchers() {
        for (int i = 0; i < otpContainer.getChildCount(); i++) {
            // Each box moves focus to the box after it. The last box has no box after it and
            // points at itself, so typing there keeps focus in place.
            if (i < otpContainer.getChildCount() - 1) {
                ((EditText) otpContainer.getChildAt(i)).addTextChangedListener(createOtpWatcher((EditText) otpContainer.getChildAt(i + 1)));
            } else {
                ((EditText) otpContainer.getChildAt(i)).addTextChangedListener(createOtpWatcher((EditText) otpContainer.getChildAt(i)));
            }
        }
    }

    public void onClick(View v) {
        // The keyboard is hidden before any click is handled, including clicks on the container.
        com.renretia.smartbuddy.utils.CommonUtils.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.btn_back:
                MessageDialog cancelConfirmDialog = MessageDialog.newInstance(R.string.cancel_add_child_title, R.string.cancel_add_child_message);
                cancelConfirmDialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
                cancelConfirmDialog.setListener(cancelDialogListener);
                cancelConfirmDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                break;
            case R.id.btn_resent_otp:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnResendOTP, null, getActivity());
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    // While the countdown runs, the current session is asked to resend. After
                    // expiry, the child request is sent again through the public-key path to get a
                    // new session.
                    if (timerRunning) {
                        OtpSession session = new OtpSession(childSession.getSessionId(), resendCount);
                        progressDialog.show();
                        childOtpService.resendChildOtp(userSession.getXToken(), session)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(resendCallback);
                    } else {
                        resendOtpByConcessionCard();
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.connection_error))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.btn_submit:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSubmit_otp, null, getActivity());
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    if (collectOtpCode()) {
                        // Clears any earlier error and response before sending, so onResume does
                        // not replay a stale result. otpResultPending marks that a submit is in
                        // flight.
                        OtpSession session = new OtpSession(otpCode, childSession.getSessionId());
                        // The progress dialog closes in otpCallback's onNext or onError, or in
                        // onStop.
                        progressDialog.show();
                        errorMessage = "";
                        otpResponse = null;
                        otpResultPending = true;
                        childOtpService.verifyChildOtp(userSession.getXToken(), session)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(otpCallback);
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.error_otp))
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.connection_error))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
        }
    }

    /**
     * Only acts when this fragment is the top one in the container. It re-fills the boxes if a
     * code is pending and the last box is empty. If a submit was in flight while the screen was
     * stopped, it shows the stored error if there is one, otherwise the stored response.
     */
    public void onResume() {
        super.onResume();

        Fragment topFragment = getFragmentManager().findFragmentById(R.id.main_container);
        if (topFragment instanceof AddChildOtpFragment) {
            if (pendingOtp != null && otpDigit6.getText().length() <= 0) {
                displayOtpCode(pendingOtp);
            }
            if (otpResultPending && submitPending) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    showPendingError();
                } else {
                    handleOtpResponse();
                }
            }
            // Cleared whenever this fragment is on top, so a later resume replays nothing unless
            // onStop sets the flag again.
            submitPending = false;
        }
    }

    /**
     * Cancelling the timer stops onTick and onFinish from touching views after destroy. Disposing
     * both the composite and the verify subscription drops any callback still pending.
     */
    public void onDestroy() {
        timerRunning = false;
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        disposables.dispose();
        if (otpDisposable != null) {
            otpDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Only the top fragment pauses its work. When the additional-info screen sits on top, this
        // fragment's stop leaves its state alone.
        Fragment topFragment = getFragmentManager().findFragmentById(R.id.main_container);
        if (topFragment instanceof AddChildOtpFragment) {
            // clear() cancels resend calls but, unlike dispose(), keeps the composite usable for
            // later calls. The verify call is left running, and its result is kept for onResume.
            disposables.clear();
            submitPending = true;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Leaving without reaching the next step still reports RESULT_OK to the target with the
        // request code used in navigateToAdditionalInfo.
        super.onDestroyView();

        NotificationHelper.cancelAllNotifications(getActivity());

        if (!navigatedToNext && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    // Encrypts the card number (and password, if any) with the server's RSA key, then submits the child request.
    private Function<Response<RsaPublicKey>, Observable<Response<ChildInformationResponse>>> decryptAndSubmitMapper = new Function<Response<RsaPublicKey>, Observable<Response<ChildInformationResponse>>>() {
        // Any thrown exception ends the chain in the subscriber's onError. A non-zero API code
        // becomes a GeneralException carrying that code; a missing key, card number or request, or
        // unparsable headers, give a generic exception; a status other than 200 gives the
        // service-unavailable text.
        @Override
        public Observable<Response<ChildInformationResponse>> apply(Response<RsaPublicKey> t) throws Exception {
            if (t.code() == 200) {
                final ApiError apiError = ApiError.fromResponse(t.headers());

                if (apiError == null) {
                    throw new Exception("Cannot parse response");
                }

                if (apiError.getErrorCode() == 0) {
                    RsaPublicKey rsaPublicKey = t.body();
                    if (rsaPublicKey != null &&
                            rsaPublicKey.getModulus() != null &&
                            rsaPublicKey.getExponent() != null &&
                            chipNumber != null &&
                            chipNumber.length > 0 &&
                            childRequest != null) {

                        String pan = CommonUtils.rsaEncryptChars(rsaPublicKey.getModulus(), rsaPublicKey.getExponent(), chipNumber);
                        childRequest.setDisplayNumber(pan);

                        // The password is encrypted and put into the account only when the account
                        // has a non-empty user name and the password array is non-empty. Otherwise
                        // the account is sent unchanged.
                        boolean validLogin = childRequest.getAccount() != null &&
                                childRequest.getAccount().getUserName() != null &&
                                !childRequest.getAccount().getUserName().isEmpty();
                        boolean validPassword = password != null && password.length > 0;

                        if (validLogin && validPassword) {
                            String pwd = CommonUtils.rsaEncryptChars(rsaPublicKey.getModulus(), rsaPublicKey.getExponent(), password);
                            childRequest.getAccount().setPassword(pwd);
                        }

                        // The returned observable is subscribed by flatMap, so the add-child call
                        // runs as the second step of the same chain.
                        return childOtpService.addChild(userSession.getXToken(), childRequest);
                    } else {
                        throw new Exception("Cannot parse response");
                    }
                } else {
                    throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                }
            } else {
                throw new Exception(getResources().getString(R.string.service_temporarily_unavailable, t.code()));
            }
        }
    };

    /**
     * Resends by asking for a fresh RSA public key with the user id of the hub fragment, then
     * resubmitting the child request through decryptAndSubmitMapper. It expects the hub fragment
     * to be in the fragment manager under its tag. On success it takes the new session, resets
     * resendCount to 0, turns the inputs back on and restarts the countdown.
     */
    private void resendOtpByConcessionCard() {
        progressDialog.show();

        ChildHubFragment childHubFragment = (ChildHubFragment) getFragmentManager()
                .findFragmentByTag(FragmentTag.ChildManagerFragment.getName());

        childInfoService.getPublicKey(new ActivateRequest(childHubFragment.getUserProfile().getUserId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(decryptAndSubmitMapper)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ChildInformationResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ChildInformationResponse> t) {

                        // isSuccessful accepts any 2xx status, unlike the 200-only checks in the
                        // other callbacks.
                        if (t.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(t.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    ChildInformationResponse res = t.body();
                                    if (res != null) {
                                        resendCount = 0;
                                        childSession = res;
                                        setOtpInputsEnabled(true);
                                        if (otpTimer != null) {
                                            otpTimer.onTick(childSession.getTimeout() * 1000L);
                                            otpTimer.start();
                                        }
                                        MessageDialog.newInstance(R.string.success, R.string.otp_resend_success)
                                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                } else {
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error),
                                    String.format(getString(R.string.service_temporarily_unavailable), t.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        // GeneralException is checked first so the API error code from the mapper
                        // reaches the dialog. Timeouts are checked before IOException because they
                        // are a subclass of it.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(), getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // The progress dialog is closed here and in onError rather than in onNext,
                        // so it stays up until the stream ends.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Records the OTP page view under the dashboard or settings section, choosing the expired page
     * when isTimeOut is true.
     */
    private void trackAddChildOtp(boolean isTimeOut) {
        PageName.MainSection section;
        if (fromDashboard) {
            section = PageName.MainSection.DASHBOARD;
        } else {
            section = PageName.MainSection.SETTINGS;
        }

        if (isTimeOut) {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child_otp_expired, section.getValue(), false, getActivity());
        } else {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child_otp, section.getValue(), false, getActivity());
        }
    }

    /**
     * Records which activation-success page was reached. The step value comes from the verify
     * response's credential login field: 1 maps to the first success page, and any other value
     * maps to the second.
     */
    private void trackActivationResult(int step) {
        PageName.MainSection section;
        if (fromDashboard) {
            section = PageName.MainSection.DASHBOARD;
        } else {
            section = PageName.MainSection.SETTINGS;
        }

        if (step == 1) {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child_activation_success1, section.getValue(), false, getActivity());
        } else {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.add_child_activation_success2, section.getValue(), false, getActivity());
        }
    }
}
