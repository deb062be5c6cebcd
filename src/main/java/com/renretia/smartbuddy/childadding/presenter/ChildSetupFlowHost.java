/*
 * Shows the card-link OTP screen and sends the typed code, a resend request or the card link
 * through AddingChildPresenter, whose replies come back through the AddingChildView callbacks.
 * Both factories pack everything into the arguments, and onCreate unpacks them and hands the flow
 * state to AddChildFragment.init so that proceed can use it later. The resend and submit paths
 * share sessionId, resendCount and the countdown: each resend reply replaces the session that the
 * next submit carries. The password and card numbers stay in fields until the link reply, which
 * blanks them after building the notice. fromAddChild decides whether leaving ends the whole
 * add-child flow or pops only this step.
 */
package com.renretia.smartbuddy.childadding.presenter;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.addchild.otp2.CardTypes;
import com.renretia.smartbuddy.child.navigation.AddChildFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.concessioncard.otp.ConcessionCardOtpView;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.OtpSession;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * OTP step for linking transport cards to a child, reached from the add-child flow (after the
 * additional info) or from a child's profile. The code sent for the card is checked with
 * AddingChildPresenter; once it is accepted the cards are linked again with the kept numbers, and
 * the flow ends with the link notice.
 */
public class ChildSetupFlowHost extends AddChildFragment implements View.OnClickListener,
        AddingChildContract.AddingChildView, ConcessionCardOtpView.ConcessionCardCallback {

    /**
     * Same key that AddChildFragment.proceed reads from the arguments when init got no child id,
     * so the two strings must stay equal.
     */
    private static final String ARG_CHILD_ID = "com.nets.smartbuddy.extras.EXTRA_CHILD_ID";
    private static final String ARG_CHILD_NAME = "com.nets.smartbuddy.args.ARG_CHILD_NAME";
    private static final String ARG_INFO_REQUEST = "com.nets.smartbuddy.args.ARG_ADDITIONAL_INFO_REQUEST";
    private static final String ARG_PASSWORD = "com.nets.smartbuddy.args.ARG_PASSWORD";
    private static final String ARG_CARD_NUMBERS = "com.nets.smartbuddy.args.ARG_CARD_NUMBERS";
    private static final String ARG_CHILD_INFO_REQUEST = "com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST";
    private static final String ARG_IS_SELECTED_WATCH = "com.nets.smartbuddy.args.ARG_IS_SELECTED_WATCH";
    private static final String ARG_FROM_ADD_CHILD = "com.nets.smartbuddy.args.ARG_FROM_ADD_CHILD";

    /**
     * Separate from the parent's private childId; onCreate passes it on through init so proceed
     * sees the same id.
     */
    private String childId;
    private String childName;
    private AdditionalChildInfoRequest infoRequest;
    /**
     * A char array, so clearSecrets can overwrite it in place; stays null on the profile path,
     * whose factory stores no password.
     */
    private char[] password;
    /**
     * Card numbers by position, matched by index against infoRequest's cards when the link notice
     * is built.
     */
    private ArrayList<char[]> cardNumbers;
    private boolean fromAddChild;

    private AddingChildPresenter presenter;
    private View rootView;
    private LinearLayout otpContainer;
    private TextView otpTimeText;
    private TextView phoneText;
    private CountDownTimer otpTimer;
    /**
     * Session of the last code sent; null until a resend has returned one.
     */
    private String sessionId;
    /**
     * Sent with each resend; it starts at 1 and goes up on every resend reply, so the second
     * resend carries 2.
     */
    private int resendCount = 1;
    /**
     * Time of the last accepted tap, for the one-second guard in onClick.
     */
    private long lastClickTime = 0;

    /**
     * OTP step of the add-child flow, after the additional info asked for a card link.
     */
    public static ChildSetupFlowHost newInstance(String childId, AdditionalChildInfoRequest info, char[] password,
                                                 ArrayList<char[]> cardNumbers, AdditionalChildInfoResponse infoResponse,
                                                 ChildInformationRequest childInfoRequest, boolean watchSelected) {
        // The add-child path also carries the password, the form request and the watch choice.
        Bundle args = buildArguments(childId, info, cardNumbers);
        args.putCharArray(ARG_PASSWORD, password);
        args.putParcelable(ARG_CHILD_INFO_REQUEST, childInfoRequest);
        args.putBoolean(ARG_IS_SELECTED_WATCH, watchSelected);
        args.putBoolean(ARG_FROM_ADD_CHILD, true);
        // The child's name comes from the form request, so it stays unset when that request is
        // null.
        if (childInfoRequest != null) {
            args.putString(ARG_CHILD_NAME, childInfoRequest.getChildName());
        }
        ChildSetupFlowHost fragment = new ChildSetupFlowHost();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * OTP step for a card linked from a child's profile.
     */
    public static ChildSetupFlowHost newInstance(String childName, String childId, AdditionalChildInfoRequest request,
                                                 ArrayList<char[]> cardNumbers, AdditionalChildInfoResponse response) {
        // No password is stored on this path, so the later link passes a null password to the
        // presenter.
        Bundle args = buildArguments(childId, request, cardNumbers);
        args.putString(ARG_CHILD_NAME, childName);
        // False makes cancel and finish pop only this step instead of leaving the whole flow.
        args.putBoolean(ARG_FROM_ADD_CHILD, false);
        ChildSetupFlowHost fragment = new ChildSetupFlowHost();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The request is no Parcelable, so it travels as JSON. The link reply carries nothing this
     * step reads.
     */
    private static Bundle buildArguments(String childId, AdditionalChildInfoRequest request,
                                         ArrayList<char[]> cardNumbers) {
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_CHILD_ID, childId);
        if (request != null) {
            args.putString(ARG_INFO_REQUEST, gson.toJson(request));
        }
        // ArrayList and char[] are both Serializable, so the numbers go into the Bundle without
        // conversion.
        args.putSerializable(ARG_CARD_NUMBERS, cardNumbers);
        return args;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChildInformationRequest childInfoRequest = null;
        boolean watchSelected = false;
        if (getArguments() != null) {
            Bundle args = getArguments();
            // A missing key gives null, and a missing boolean gives false; with no arguments at
            // all, every field stays null or false.
            childId = args.getString(ARG_CHILD_ID);
            childName = args.getString(ARG_CHILD_NAME);
            String requestJson = args.getString(ARG_INFO_REQUEST);
            if (requestJson != null) {
                infoRequest = new Gson().fromJson(requestJson, AdditionalChildInfoRequest.class);
            }
            password = args.getCharArray(ARG_PASSWORD);
            cardNumbers = (ArrayList<char[]>) args.getSerializable(ARG_CARD_NUMBERS);
            childInfoRequest = args.getParcelable(ARG_CHILD_INFO_REQUEST);
            watchSelected = args.getBoolean(ARG_IS_SELECTED_WATCH, false);
            fromAddChild = args.getBoolean(ARG_FROM_ADD_CHILD, false);
        }
        // Hands the state to AddChildFragment so that proceed and handleCardResult work from the
        // same id and requests.
        init(childId, childInfoRequest, infoRequest, watchSelected);
        presenter = new AddingChildPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_child_otp, container, false);

        TextView headerText = (TextView) rootView.findViewById(R.id.txt_title);
        headerText.setText(R.string.one_time_password);

        TextView suggestionText = (TextView) rootView.findViewById(R.id.txt_suggestion);
        suggestionText.setText(R.string.otp_concession_card_suggestion);

        otpContainer = (LinearLayout) rootView.findViewById(R.id.ll_group_otp);
        otpTimeText = (TextView) rootView.findViewById(R.id.txt_otp_time);
        phoneText = (TextView) rootView.findViewById(R.id.txt_phone_number);

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_resent_otp).setOnClickListener(this);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        // The background container is listened to only so that a tap on it hides the keyboard;
        // onClick has no case for it.
        rootView.findViewById(R.id.ll_container).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Runs before the guard, so even a dropped tap hides the keyboard.
        CommonUtils.hideKeyboard(v);
        // Taps within one second of the last accepted one are dropped.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        // Measured from the last accepted tap: with taps at 0, 600 and 1200 ms, the first and
        // third are accepted, since 1200 − 0 ≥ 1000.
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.btn_back:
                showCancelDialog();
                break;
            case R.id.btn_resent_otp:
                if (presenter != null) {
                    // sessionId is still null on the first resend, before any reply has set it.
                    presenter.loadChildInfo(childId, new OtpSession(sessionId, resendCount));
                }
                break;
            case R.id.btn_submit:
                // Null both while a box is empty and when the container holds no boxes; in either
                // case only the message is shown.
                String otpCode = collectOtpCode();
                if (otpCode == null) {
                    showMessage(getString(R.string.error), getString(R.string.error_otp));
                } else if (presenter != null) {
                    // The submit carries the session of the last resend reply, or null if no reply
                    // has come yet.
                    presenter.loadChildOtp(childId, new OtpSession(otpCode, sessionId));
                }
                break;
        }
    }

    /**
     * The code typed into the boxes, or null while a box is empty.
     */
    private String collectOtpCode() {
        StringBuilder code = new StringBuilder();
        // Children that are not EditText are skipped; with boxes '1', '', '3', the empty box
        // returns null at once.
        for (int i = 0; i < otpContainer.getChildCount(); i++) {
            if (!(otpContainer.getChildAt(i) instanceof EditText)) {
                continue;
            }
            String digit = ((EditText) otpContainer.getChildAt(i)).getText().toString();
            if (TextUtils.isEmpty(digit)) {
                return null;
            }
            code.append(digit);
        }
        // With boxes '4', '2', '7' the result is "427"; an empty builder becomes null so the
        // caller shows the error.
        return code.length() > 0 ? code.toString() : null;
    }

    /**
     * Puts one character of the code into each box; a code of another length is not shown.
     */
    private void displayOtpCode(String otp) {
        if (otp == null || otpContainer == null) {
            return;
        }
        ArrayList<EditText> boxes = new ArrayList<>();
        for (int i = 0; i < otpContainer.getChildCount(); i++) {
            if (otpContainer.getChildAt(i) instanceof EditText) {
                boxes.add((EditText) otpContainer.getChildAt(i));
            }
        }
        // With three boxes, "427" puts one character in each, while "4271" fills none of them.
        if (boxes.size() != otp.length()) {
            return;
        }
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setText(String.valueOf(otp.charAt(i)));
        }
    }

    /**
     * Called after each resend reply and each retryable error, so a new code is typed into empty
     * boxes.
     */
    private void clearOtpCode() {
        if (otpContainer == null) {
            return;
        }
        for (int i = 0; i < otpContainer.getChildCount(); i++) {
            if (otpContainer.getChildAt(i) instanceof EditText) {
                ((EditText) otpContainer.getChildAt(i)).setText("");
            }
        }
    }

    private void showCancelDialog() {
        MessageDialog cancelDialog = MessageDialog.newInstance(R.string.cancel_add_child_title, R.string.cancel_add_child_message);
        cancelDialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
        cancelDialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialog) {
            }

            @Override
            public void onPositive(DialogFragment dialog) {
                if (getFragmentManager() == null) {
                    return;
                }
                // From the add-child flow, yes leaves the whole flow through proceed(true), so the
                // hub reloads but no checklist opens; from a profile, only this step is popped.
                if (fromAddChild) {
                    proceed(true);
                } else {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
            }
        });
        cancelDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * The code was accepted: the cards are linked with the numbers kept from the step before.
     */
    @Override
    public void showOtpResult(ChildOTPResponse data) {
        // The link needs the user token the hub holds; if the hub is not found under its tag or
        // has no profile, nothing is sent.
        ChildHubFragment hub = findHub();
        if (presenter == null || hub == null || hub.getUserProfile() == null) {
            return;
        }
        presenter.addChildInfo(new ActivateRequest(hub.getUserProfile().getUserToken()), childId,
                infoRequest, cardNumbers, password);
    }

    /**
     * A new code was sent: its session replaces the old one and the countdown starts again.
     */
    @Override
    public void showChildInfo(ChildInformationResponse childInformationResponse) {
        // Counted before the null check, so even an empty reply raises the count sent with the
        // next resend.
        resendCount++;
        clearOtpCode();
        if (childInformationResponse == null) {
            return;
        }
        // Replaces the session, so a submit after this carries the new one.
        sessionId = childInformationResponse.getSessionId();
        phoneText.setText(childInformationResponse.getPhoneNumber() != null
                ? childInformationResponse.getPhoneNumber() : "");
        // The old countdown is stopped first; otherwise two timers would both write to
        // otpTimeText.
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        // The timeout is in seconds: 60 gives a 60 000 ms countdown that ticks each second and
        // shows the whole seconds left.
        otpTimer = new CountDownTimer(childInformationResponse.getTimeout() * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                otpTimeText.setText(getString(R.string.otp_time_out, millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                otpTimeText.setText(getString(R.string.expire_otp_time));
            }
        };
        otpTimer.start();
    }

    /**
     * The cards are linked: the hub is told to reload and the link notice ends the flow.
     */
    @Override
    public void showAdditionalInfoResult(AdditionalChildInfoResponse additionalChildInfoResponse) {
        StringBuilder linkedName = new StringBuilder();
        StringBuilder linkedNumber = new StringBuilder();
        if (infoRequest != null && infoRequest.getCards() != null) {
            ArrayList<ChildCardInfo> cards = infoRequest.getCards();
            // Cards and numbers are paired by index; a null card is skipped but keeps its index,
            // so card 2 still gets number 2.
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) == null) {
                    continue;
                }
                // Two cards give the names "A & B" and the numbers "n1 and n2"; a single card gets
                // no separator.
                if (linkedName.length() > 0) {
                    linkedName.append(" & ");
                    linkedNumber.append(" and ");
                }
                linkedName.append(CardTypes.getDisplayName(cards.get(i).getCardType(), getActivity()));
                // A card with no number at its index adds only its name.
                if (cardNumbers != null && i < cardNumbers.size()) {
                    linkedNumber.append(AppUtils.getInstance().formatCardNumber(String.valueOf(cardNumbers.get(i))));
                }
            }
        }
        // Runs after the numbers are formatted, because the notice reads them first and blanked
        // arrays would print as spaces.
        clearSecrets();

        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ADDITIONAL_CHILD_INFO_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // Only the neutral button ends the flow; the positive and negative handlers do nothing
        // here.
        showDialogWithListener(0, getString(R.string.notify_link_title, linkedName),
                getString(R.string.notify_link_content, linkedNumber),
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                    }

                    @Override
                    public void onNegative(DialogFragment dialog) {
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {
                        finishFlow();
                    }
                });
    }

    private void finishFlow() {
        if (getFragmentManager() == null) {
            return;
        }
        if (fromAddChild) {
            // False lets proceed open the new child's checklist once the flow is left.
            proceed(false);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The password and card numbers are blanked once the link is done, so they do not stay in
     * memory.
     */
    private void clearSecrets() {
        if (password != null) {
            // Filled with spaces in place; the arrays keep their length.
            Arrays.fill(password, ' ');
        }
        if (cardNumbers != null) {
            for (char[] number : cardNumbers) {
                if (number != null) {
                    Arrays.fill(number, ' ');
                }
            }
        }
    }

    @Override
    public void showError(LocalizedApiError error) {
        showErrorDialog(getString(R.string.error), error);
    }

    /**
     * Code 5011: the code was wrong or has expired. The boxes are cleared for another try; on the
     * OTP path the error is also shown.
     */
    @Override
    public void showErrorWithRetry(LocalizedApiError error, boolean showDialog) {
        clearOtpCode();
        if (showDialog) {
            showErrorDialog(getString(R.string.error), error);
        }
    }

    @Override
    public void showErrorMessage(int code, String message) {
        // The code is passed on to showMessage, with the text unchanged.
        showMessage(code, getString(R.string.error), message);
    }

    /**
     * The OTP from a concession-card push, forwarded by the hub, fills the boxes.
     */
    @Override
    public void forwardConcessionCardOtp(ConcessionCardOTP otp) {
        if (otp != null) {
            displayOtpCode(otp.getActivationCode());
        }
    }

    /**
     * Looks the hub up by its tag in this fragment manager; returns null when detached or when the
     * tag holds another fragment type.
     */
    private ChildHubFragment findHub() {
        if (getFragmentManager() == null) {
            return null;
        }
        if (getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment) {
            return (ChildHubFragment) getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Stops the ticks, which would otherwise write to a text view whose view is gone.
        if (otpTimer != null) {
            otpTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Replies that arrive after this find no view and are dropped.
        if (presenter != null) {
            presenter.onDestroy();
            // Clicks after this find presenter null and send nothing.
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        // The activity serves as the context, so this is null once the fragment is detached.
        return getActivity();
    }
}
