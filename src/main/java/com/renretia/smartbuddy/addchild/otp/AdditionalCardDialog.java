/*
 * Lets the user link, replace or remove a child's card of one type, using the card type, linked
 * card number and child id passed in the arguments. onCreate builds the presenter and reads the
 * account data and user name from the ChildHubFragment in the main container. bindViews then wires
 * the input, the buttons and a bundled HTML note, and seeds the field according to the card type.
 * Button taps validate the input and call the presenter, sometimes after a confirmation dialog.
 * The presenter answers through the AdditionalOtpView methods here, which broadcast completion,
 * show a result message and close the dialog. A single lastClickTime is shared by every tap
 * handler, including those of the confirmation dialogs.
 */
package com.renretia.smartbuddy.addchild.otp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.customview.CustomTypefaceSpan;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childaccess.MessageDialog.DialogActionListener;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.dialog2.CallbackDialogFragment;
import com.renretia.smartbuddy.dialog2.ConfirmDialogFragment;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AdditionalCardDialog extends CallbackDialogFragment implements View.OnClickListener,
        AdditionalOtpContract.AdditionalOtpView {

    /**
     * Card type from the arguments; onCreate, bindViews and the result handlers compare it with
     * "EZLINK", "CONCESSION" and "SBCard".
     */
    private String cardType;
    /**
     * Card number already linked for this type, or null or empty when there is none. It decides
     * whether a tap adds, replaces or removes.
     */
    private String cardNo;
    private String cardTypeName;
    private String childId;
    private String userName;
    /**
     * Field text, spaces included, captured at the last update tap. Before a removal it is set to
     * the linked number, so the result message names the removed card.
     */
    private String enteredCardNo;

    private ChildHubFragment childFragment;

    private AppConfig userInfo;
    private AdditionalCardPresenter presenter;

    /**
     * Holds one char array with the entered digits and no spaces. The array it replaces is first
     * overwritten with spaces.
     */
    private ArrayList<char[]> cardNoChars;

    private WebView noteWebView;
    private TextView titleView;
    private EditText cardNoInput;
    private Button updateButton;
    private Button negativeButton;
    private Button cancelButton;

    private TextView currentCardView;
    private LinearLayout modifyContainer;

    /**
     * Elapsed-realtime of the last accepted tap, in ms. onClick requires a 1000 ms gap and the
     * confirmation dialogs a 500 ms gap.
     */
    private Long lastClickTime = 0L;

    /**
     * Stores the three values under the keys that onCreate reads back.
     */
    public static AdditionalCardDialog newInstance(String childId, String cardType, String cardNo) {
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.arg.ARG_CARD_TYPE", cardType);
        args.putString("com.nets.smartbuddy.arg.ARG_CARD_NO", cardNo);
        args.putString("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", childId);

        AdditionalCardDialog dialog = new AdditionalCardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            cardType = getArguments().getString("com.nets.smartbuddy.arg.ARG_CARD_TYPE");
            cardNo = getArguments().getString("com.nets.smartbuddy.arg.ARG_CARD_NO");
            childId = getArguments().getString("com.nets.smartbuddy.extras.EXTRA_CHILD_ID");

            // Any other card type leaves cardTypeName null, and bindViews then runs none of the
            // setup methods.
            switch (cardType) {
                case "EZLINK":
                    cardTypeName = getString(R.string.ezlink_card);
                    break;
                case "CONCESSION":
                    cardTypeName = getString(R.string.cc_card);
                    break;
                case "SBCard":
                    cardTypeName = getString(R.string.sb_card);
                    break;
            }
        }

        // Built here, before any view exists, so bindViews can attach its text watcher. Its
        // constructor calls getContext(), which returns the activity.
        presenter = new AdditionalCardPresenter(this);

        // userInfo and userName are filled only when the host is MainActivity and the main
        // container holds a ChildHubFragment. Otherwise userInfo stays null and validateCardNo
        // accepts any input.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            Fragment fragment = activity.getFragmentManager()
                    .findFragmentById(R.id.main_container);
            if (fragment instanceof ChildHubFragment) {
                childFragment = (ChildHubFragment) fragment;
                userInfo = childFragment.getAccountStatus();
                UserProfile profile = childFragment.getUserProfile();
                if (profile != null) {
                    userName = profile.getUserName();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_additional_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        noteWebView = view.findViewById(R.id.txt_card_note);
        // The transparent background lets the dialog's own background show behind the note. The
        // cache is cleared before the bundled asset page loads.
        noteWebView.setBackgroundColor(Color.TRANSPARENT);
        noteWebView.clearCache(true);
        noteWebView.loadUrl("file:///android_asset/additional_card_note.html");

        titleView = view.findViewById(R.id.txt_title);

        cardNoInput = view.findViewById(R.id.edt_card_no);
        currentCardView = view.findViewById(R.id.txt_current_card);
        modifyContainer = view.findViewById(R.id.ll_modify_container);

        negativeButton = view.findViewById(R.id.btn_negative);
        updateButton = view.findViewById(R.id.btn_update);
        cancelButton = view.findViewById(R.id.btn_cancel);

        // The watcher is attached before the per-type setup below, so the setText calls in those
        // methods already pass through it.
        if (presenter != null) {
            cardNoInput.addTextChangedListener(presenter.getTextWatcher());
        }

        negativeButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        switch (cardType) {
            case "EZLINK":
                setupEzLink();
                break;
            case "CONCESSION":
                setupConcession();
                break;
            case "SBCard":
                setupSbCard();
                break;
        }

        // The current number appears only for a linked EZLINK or CONCESSION card. The span starts
        // at the label's length, so it styles the space and the number. For example, a
        // 16-character label plus "1234" gives 21 characters, styled from index 16 to 21.
        if (cardNo != null && !cardNo.isEmpty() && !"SBCard".equals(cardType)) {
            Typeface fontType = Typeface.createFromAsset(
                    getResources().getAssets(), getActivity().getString(R.string.avenir_heavy));
            SpannableString currentCard = new SpannableString(String.format(
                    Locale.ENGLISH, "%s %s", getString(R.string.current_card_no), cardNo));
            currentCard.setSpan(new CustomTypefaceSpan("", fontType),
                    getString(R.string.current_card_no).length(),
                    currentCard.toString().length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            currentCardView.setText(currentCard);

        } else {
            currentCardView.setVisibility(View.GONE);
        }
        // Puts the cursor after the seeded text, so typing continues from there.
        cardNoInput.setSelection(cardNoInput.getText().toString().length());
    }

    /**
     * An SB card always takes the add path. So the note is hidden, the negative button reads
     * Cancel and the separate cancel button is removed.
     */
    private void setupSbCard() {
        noteWebView.setVisibility(View.GONE);
        titleView.setText(getString(R.string.active_card_type, getString(R.string.sb_card)));
        if (presenter != null) {
            // The presenter is given the same text before the field is set. setText then runs the
            // watcher attached in bindViews.
            presenter.setFormattedText("6049 4660");
        }
        cardNoInput.setText("6049 4660");

        negativeButton.setText(getString(R.string.cancel));
        cancelButton.setVisibility(View.GONE);
    }

    private void setupConcession() {
        titleView.setText(getString(R.string.link_card_type, getString(R.string.cc_card)));
        if (presenter != null) {
            presenter.setFormattedText("800");
        }
        cardNoInput.setText("800");
        setupLinkedState();
    }

    private void setupEzLink() {
        titleView.setText(getString(R.string.link_card_type, getString(R.string.ezlink_card)));
        if (presenter != null) {
            presenter.setFormattedText("100");
        }
        cardNoInput.setText("100");
        setupLinkedState();
    }

    /**
     * With no linked card, the negative button reads Cancel and the extra cancel button is hidden.
     * With a linked card, the positive button reads Update and the negative button later opens the
     * delete confirmation.
     */
    private void setupLinkedState() {
        if (cardNo == null || cardNo.isEmpty()) {
            negativeButton.setText(getString(R.string.cancel));
            cancelButton.setVisibility(View.GONE);
        } else {
            updateButton.setText(getString(R.string.update));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is not cancelable, so the back key and outside touches leave it open; only
        // its buttons close it.
        setCancelable(false);
        DisplayMetrics displayMetrics = CommonUtils.getDisplayMetrics(getActivity());
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                int offset = getResources().getDimensionPixelOffset(R.dimen.additional_child_dialog_margin_horizontal);
                // The width is the screen width minus the margin offset, for example 1080 px minus
                // 96 px gives 984 px. The height wraps the content.
                window.setLayout(displayMetrics.widthPixels - offset, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Returns the host activity. The presenter reads it in its constructor during onCreate, so the
     * fragment must already be attached there.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Returns false when the presenter reports a message for the field text, card type and account
     * chip number, and shows that message under the error title. Without a presenter or account
     * data, it returns true without checking.
     */
    private boolean validateCardNo() {
        if (presenter != null && userInfo != null) {
            String error = presenter.validateCardNumber(cardNoInput.getText().toString(),
                    cardType, userInfo.getChipNumber());
            if (error != null) {
                onValueChanged(getString(R.string.error), error);
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a snapshot of the field. enteredCardNo keeps the formatted text, and the list gets one
     * char array with spaces removed; for example "1234 5678" becomes the 8 chars 12345678. The
     * same list object is reused and handed to the presenter each time.
     */
    private void storeCardNoChars() {
        if (cardNoChars != null) {
            for (char[] sc : cardNoChars) {
                if (sc != null) {
                    Arrays.fill(sc, ' ');
                }
            }
        }

        enteredCardNo = cardNoInput.getText().toString();
        String accNo = enteredCardNo.replaceAll(" ", "");
        char[] sc = new char[accNo.length()];
        accNo.getChars(0, sc.length, sc, 0);

        if (cardNoChars != null) {
            cardNoChars.clear();
        } else {
            cardNoChars = new ArrayList<>();
        }
        cardNoChars.add(sc);
    }

    @Override
    public String getOtpText(String label) {
        if (cardType != null && cardType.equals(label)) {
            return enteredCardNo;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(v);
        // A second tap 600 ms after an accepted one is dropped, since 600 is less than 1000. Only
        // accepted taps move the timestamp forward.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) { // ignore repeated taps
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;

            case R.id.btn_update:
                if (validateCardNo()) {
                    if (presenter != null) {
                        // Stored before either path, so the replace confirmation later sends the
                        // digits entered at this tap.
                        storeCardNoChars();
                        AdditionalChildInfoRequest request = new AdditionalChildInfoRequest(cardType);
                        // SB cards, and types with no linked card, are added at once. A linked
                        // card with a different number first asks for confirmation. The same
                        // number only shows the card_linked message from isSameCard.
                        if ("SBCard".equals(cardType) || (cardNo == null || cardNo.isEmpty())) {
                            presenter.addCard(new ActivateRequest(userName), childId,
                                    request, cardNoChars);
                        } else if (!isSameCard()) {
                            confirmReplaceCard(request);
                        }
                    }
                }
                break;

            case R.id.btn_negative:
                // With no linked card, or for an SB card, the negative button only closes the
                // dialog. A linked EZLINK or CONCESSION card goes to the delete confirmation.
                if (cardNo == null || cardNo.isEmpty()) {
                    dismissAllowingStateLoss();

                } else {
                    if ("SBCard".equals(cardType)) {
                        dismissAllowingStateLoss();
                    } else {
                        confirmDelete();
                    }
                }
                break;
        }
    }

    /**
     * Compares the trimmed field text with the trimmed linked number; inner spaces still count. On
     * a match it shows the error dialog itself and returns true.
     */
    private boolean isSameCard() {
        if (cardNo != null &&
                cardNoInput.getText().toString().trim().equals(cardNo.trim())) {
            MessageDialog.newInstance(R.string.error, R.string.card_linked).show(
                    getFragmentManager(), MessageDialog.class.getCanonicalName());
            return true;
        }
        return false;
    }

    private void confirmDelete() {
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                getString(R.string.confirm_delete_title),
                getString(R.string.confirm_delete_content)
        );
        // Both buttons share lastClickTime with onClick. A confirm tap within 500 ms of the tap
        // that opened this dialog is ignored, and the dialog stays open.
        confirmDialog.setListener(new DialogActionListener() {

            @Override
            public void onPositive(DialogFragment dialog) {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) { // ignore repeated taps
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                dialog.dismissAllowingStateLoss();
                if (presenter != null) {
                    // Points enteredCardNo at the linked number, so hideOtpProgress and getOtpText
                    // report the card being removed.
                    enteredCardNo = cardNo;
                    presenter.removeCard(childId, new AdditionalChildInfoRequest(cardType));
                }
            }

            @Override
            public void onNegative(DialogFragment dialog) {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) { // ignore repeated taps
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onNeutral(DialogFragment dialog) {}
        }, true);
        confirmDialog.show(getFragmentManager(), ConfirmDialogFragment.class.getCanonicalName());
    }

    private void confirmReplaceCard(final AdditionalChildInfoRequest request) {
        // The title names the linked number; the content names the card type and the newly entered
        // number.
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                getString(R.string.confirm_replace_title, cardNo),
                getString(R.string.confirm_replace_content, cardTypeName, cardNoInput.getText().toString())
        );
        confirmDialog.setListener(new DialogActionListener() {

            @Override
            public void onPositive(DialogFragment dialog) {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) { // ignore repeated taps
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                dialog.dismissAllowingStateLoss();
                // Sends cardNoChars as stored by the update tap that opened this dialog.
                presenter.addCard(new ActivateRequest(userName), childId, request, cardNoChars);
            }

            @Override
            public void onNegative(DialogFragment dialog) {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) { // ignore repeated taps
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onNeutral(DialogFragment dialog) {}
        }, false);
        confirmDialog.show(getFragmentManager(), ConfirmDialogFragment.class.getCanonicalName());
    }

    /**
     * The intent carries only the action string; the childId argument is not added to it.
     */
    public void notifyCompleted(int childId) {
        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ADDITIONAL_CHILD_INFO_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Runs after a successful removal. It broadcasts completion, shows the removal message with
     * the formatted enteredCardNo, then closes. childId must parse as an int, or Integer.parseInt
     * throws.
     */
    @Override
    public void hideOtpProgress() {
        notifyCompleted(Integer.parseInt(childId));
        MessageDialog.newInstance(
                getString(R.string.notify_remove_title, cardTypeName),
                getString(R.string.notify_remove_content,
                        AppUtils.getInstance().formatCardNumber(enteredCardNo))
        ).show(getFragmentManager(), MessageDialog.class.getCanonicalName());
        dismissAllowingStateLoss();
    }

    /**
     * Runs after a successful add. An SB card moves on to the OTP screen with the selected child's
     * name (empty when no child is selected) and the stored digits. Other types broadcast
     * completion and show the link message. The dialog closes in both cases.
     */
    @Override
    public void showOtpResponse(AdditionalChildInfoResponse response) {
        if (cardType != null && !cardType.isEmpty() && "SBCard".equals(cardType)) {
            if (presenter != null) {
                Child child = childFragment.getSelectedChild();
                presenter.showOtpScreen(childFragment, child != null ? child.getName() : "",
                        childId, new AdditionalChildInfoRequest(cardType), cardNoChars, response);
            }

        } else {
            notifyCompleted(Integer.parseInt(childId));
            MessageDialog.newInstance(
                    getString(R.string.notify_link_title, cardTypeName),
                    getString(R.string.notify_link_content,
                            AppUtils.getInstance().formatCardNumber(enteredCardNo))
            ).show(getFragmentManager(), MessageDialog.class.getCanonicalName());
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void showOtpError(LocalizedApiError error) {
        // Completion is broadcast on failure as well, before the error is shown through
        // showChildData.
        notifyCompleted(Integer.parseInt(childId));
        showChildData(getString(R.string.error), error);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the view is torn down. The presenter's callbacks test
        // their view for null before using it.
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onTextFormatted(String cardNo) {
        cardNoInput.setText(cardNo);
        cardNoInput.setSelection(cardNoInput.getText().toString().length());
    }
}
