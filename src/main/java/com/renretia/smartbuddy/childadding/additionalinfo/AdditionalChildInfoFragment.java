/*
 * Collects an optional login name and password for a child and the cards to link, then submits
 * them through AdditionalInfoPresenter. Arguments from newInstance are read in onCreate and the
 * views are bound in onViewCreated. The Next button checks the cards, the username, the password
 * and the confirmation in that order, builds an AdditionalChildInfoRequest and hands it to the
 * presenter. The presenter answers through showSuccess or showError. On success, a card-link
 * request opens the OTP step; otherwise a linked-card dialog ends with a local broadcast and
 * proceed(false). The additionalInfoRequest, passwordChars and cardNumberChars fields carry data
 * from the click into those callbacks.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.adapter.CardListAdapter;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.ChildAccount;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.model.user.adding.ChildCardEntry;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.addchild.otp2.CardTypes;
import com.renretia.smartbuddy.child.navigation.AddChildFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.password.ValidationDialog;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Collects the child's login details and the cards to link.
 */
public class AdditionalChildInfoFragment extends AddChildFragment implements View.OnClickListener,
        AddChildInfoContract.AddChildInfoView, ActionCallback {

    
    /**
     * Comes from the arguments and is passed unchanged to the submit call and to the OTP step.
     */
    private String childId;
    
    /**
     * Its card type decides whether the card list is shown and which activation message appears.
     * Its child name fills the labels.
     */
    private ChildInformationRequest childInfoRequest;
    
    /**
     * Stays null until Next passes validation and buildRequest runs. While it is null, showSuccess
     * only records the response and does nothing else.
     */
    private AdditionalChildInfoRequest additionalInfoRequest;
    
    private boolean addingChildSource = false;
    
    /**
     * Built in setupCardList only when the request has a card type, and used as the data model for
     * cardListAdapter.
     */
    private CardTypes cardListModel;

    
    /**
     * Passed unchanged to the OTP step.
     */
    private boolean watchSelected = false;

    /**
     * Holds the time in milliseconds of the last click that was accepted. onClick ignores any
     * click that comes less than 1000 ms after it.
     */
    private Long lastClickTime = 0L;

    private boolean responseReceived = false;

    
    /**
     * Packs the arguments under the same keys that onCreate reads back. A fragment made any other
     * way has childId and childInfoRequest left null.
     */
    public static AdditionalChildInfoFragment newInstance(String childId, ChildInformationRequest childInfoRequest,
                                                          boolean watchSelected) {
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", childId);
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST", childInfoRequest);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_SELECTED_WATCH", watchSelected);
        AdditionalChildInfoFragment fragment = new AdditionalChildInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View rootView;
    private ChildHubFragment childManagerFragment;

    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    /**
     * Filled by validatePassword only when the password field is not empty. It is passed to both
     * the submit call and the OTP step.
     */
    private char[] passwordChars;
    /**
     * Rebuilt by collectCardNumbers just before the OTP step, with one array for each selected
     * card in the order of the list.
     */
    private ArrayList<char[]> cardNumberChars;

    private LinearLayout linkCardContainer;
    private RecyclerView cardListView;
    /**
     * Stays null when the request has no card type. Methods that read entries guard against this
     * through hasLinkedCards.
     */
    private CardListAdapter cardListAdapter;
    private AdditionalInfoPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            childId = getArguments().getString("com.nets.smartbuddy.extras.EXTRA_CHILD_ID");
            childInfoRequest = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO_REQUEST");
            this.addingChildSource = getArguments().getBoolean("com.nets.smartbuddy.actions.ADDING_CHILD_SOURCE", false);
            this.watchSelected = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_SELECTED_WATCH", false);
        }
        // The presenter's constructor reads getContext(), which returns getActivity(), so it is
        // created here while the fragment is attached.
        presenter = new AdditionalInfoPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_child_additional_info, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any click, because getMaxCardLength and the Next handler read
        // childManagerFragment.
        bindChildManagerFragment();
        initViews();
        // init data
        init(childId, childInfoRequest, additionalInfoRequest, watchSelected);
        // Makes onAction handle the back press while this screen is shown. onDestroyView clears
        // the listener again.
        if (((MainActivity) getActivity()) != null) {
            ((MainActivity) getActivity()).setBackPressListener(this);
        }
    }

    /**
     * Finds the hub fragment by its tag. If the tag is missing or belongs to another type, the
     * field stays null, getMaxCardLength falls back to 16 and Next never submits.
     */
    private void bindChildManagerFragment() {
        if (getFragmentManager() != null) {
            if (getFragmentManager().findFragmentByTag(
                    FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment) {
                childManagerFragment = (ChildHubFragment)
                        getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            }
        }
    }

    private void initViews() {
        final TextView accessNoteText = (TextView) rootView.findViewById(R.id.txt_child_access_note);
        final TextView accessLabelText = (TextView) rootView.findViewById(R.id.txt_child_access_label);
        // Must be bound before setupCardList, which sets this container's visibility.
        linkCardContainer = (LinearLayout) rootView.findViewById(R.id.ll_link_card_container);

        // Without a child name, the message and both labels keep whatever text the layout gives
        // them.
        if (childInfoRequest != null && childInfoRequest.getChildName() != null) {
            showActivatedMessage(childInfoRequest.getChildName());
            accessLabelText.setText(getString(R.string.child_access_label, childInfoRequest.getChildName()));
            accessNoteText.setText(getString(R.string.child_access_note, childInfoRequest.getChildName()));
        }

        setupCardList();

        userNameEdit = (EditText) rootView.findViewById(R.id.edt_user_name);
        passwordEdit = (EditText) rootView.findViewById(R.id.edt_password);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.edt_confirm_password);

        // Caps input at 15 characters, which matches the upper bound that validateUserName passes
        // to the presenter.
        setupUserNameField();

        rootView.findViewById(R.id.ll_container).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /**
     * Fills the three format arguments as child name, item name and verb. For example, "EZLINK"
     * gives the EZ-Link card name and "linked" in lower case. A card type that matches no case
     * leaves the text unchanged.
     */
    private void showActivatedMessage(String childName) {
        String cardType = childInfoRequest != null ? childInfoRequest.getCardType() : null;
        TextView messageText = (TextView) rootView.findViewById(R.id.txt_child_activated);

        if (cardType == null) {
            // There's no link with card
            messageText.setText(getString(R.string.child_account_has_been_activated, childName,
                    getString(R.string.profile).toLowerCase(), getString(R.string.created)));
            return;
        }

        switch (cardType) {
            case "SBCard":
                messageText.setText(getString(R.string.child_account_has_been_activated, childName,
                        getString(R.string.sb_card), getString(R.string.activated)));
                break;
            case "CONCESSION":
                messageText.setText(getString(R.string.child_account_has_been_activated, childName,
                        getString(R.string.cc_card), getString(R.string.linked).toLowerCase(Locale.ENGLISH)));
                break;
            case "EZLINK":
                messageText.setText(getString(R.string.child_account_has_been_activated, childName,
                        getString(R.string.ezlink_card), getString(R.string.linked).toLowerCase(Locale.ENGLISH)));
                break;
            default:
                break;
        }
    }

    private void setupUserNameField() {
        AppUtils.getInstance().setMaxLength(userNameEdit, 15);
    }

    /**
     * When there is no card type, the whole linking section is hidden and no adapter is created.
     */
    private void setupCardList() {
        String cardType = childInfoRequest != null ? childInfoRequest.getCardType() : null;
        if (cardType == null) {
            linkCardContainer.setVisibility(View.GONE);
            return;
        }

        linkCardContainer.setVisibility(View.VISIBLE);
        cardListModel = new CardTypes(getActivity(), cardType);
        setupCardRecycler();
    }
    /**
     * True whenever a card type exists, whether or not any card is ticked. hasSelectedCard checks
     * the ticks.
     */
    private boolean hasLinkedCards() {
        String cardType = childInfoRequest != null ? childInfoRequest.getCardType(): null;
        return (cardType != null);
    }

    private void setupCardRecycler() {
        cardListView = (RecyclerView) rootView.findViewById(R.id.rcv_link_card_list);
        cardListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cardListView.setNestedScrollingEnabled(false);

        cardListAdapter = new CardListAdapter(getActivity(), cardListModel);
        cardListView.setAdapter(cardListAdapter);
    }

    /**
     * Asks the presenter for an error message for a length of 5 to 15. A null message, or a
     * missing presenter, counts as valid. On failure it shows an error dialog and moves focus to
     * the username field.
     */
    private boolean validateUserName() {
        String errorMessage =  presenter != null ?
        presenter.validateUsername(
                userNameEdit.getText().toString(),
                5, 15, false) : null;

        if (errorMessage != null) {
            MessageDialog.newInstance(getString(R.string.error), errorMessage)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());

            userNameEdit.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * A non-null map from the presenter means the password failed. That map is shown as a list of
     * results in ValidationDialog. On success, the text is copied into a char array of the same
     * length: an 8-character password gives an 8-element passwordChars.
     */
    private boolean validatePassword() {
        int maxLength = passwordEdit.length();

        HashMap<String, Enum> errorMessage =  presenter != null ? presenter.loadEnumsIfValid(passwordEdit.getText().toString(), userNameEdit.getText().toString()): null;

        if (errorMessage != null) {
            if(null != getFragmentManager()) {
                ValidationDialog dialog = new ValidationDialog();
                dialog.setResults(errorMessage);
                dialog.show(getFragmentManager(), ValidationDialog.class.getSimpleName());
            }
            passwordEdit.requestFocus();
            return false;
        }

        // Copy password
        if (!passwordEdit.getText().toString().isEmpty()) {
            passwordChars = new char[maxLength];
            passwordEdit.getText().getChars(0, maxLength, passwordChars, 0);
        }
        return true;
    }

    /**
     * The presenter compares the confirmation with the password and also receives the username. A
     * non-null message stops the Next chain at this step.
     */
    public boolean validateConfirmPassword() {
        String errorMessage =  presenter != null ?
                presenter.validateConfirmPassword(confirmPasswordEdit.getText().toString(),
                                                  passwordEdit.getText().toString(),
                                                  userNameEdit.getText().toString()):
                null;

        if (errorMessage != null) {
            MessageDialog.newInstance(getString(R.string.error), errorMessage)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            confirmPasswordEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Returns 16 unless the hub fragment, its account status, the health profile config and the
     * age config are all present. In that case the chip number from the account status is used as
     * the card length limit.
     */
    private int getMaxCardLength() {
        final int defaultLength = 16;
        if (childManagerFragment  == null ||
                childManagerFragment.getAccountStatus() == null ||
                childManagerFragment.getAccountStatus().getHealthProfileConfig() == null ||
                childManagerFragment.getAccountStatus().getHealthProfileConfig().getAgeConfig() == null) {
            return defaultLength;
        }

        AppConfig appConfig = childManagerFragment.getAccountStatus();
        return appConfig != null ? appConfig.getChipNumber() : defaultLength;
    }

    /**
     * Only selected entries are checked. The loop stops at the first one that fails, shows its
     * error and focuses its row. The check passes without looking when there is no card type, no
     * adapter, no entry list or no presenter.
     */
    private boolean validateCards() {
        if (!hasLinkedCards() || cardListAdapter == null ) {
            return true;
        }
        ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
        if (cardEntries == null || presenter == null) {
            return true;
        }

        final int maxLength = getMaxCardLength();
        for (int i = 0; i < cardEntries.size(); i++) {
            ChildCardEntry entry = cardEntries.get(i);
            if (!entry.isSelected()) {
                continue;
            }

            String errorMessage = presenter.validateCardNumber(entry.getCardInfo().getDisplayNumber(),
                    entry.getCardType(), maxLength);

            if (errorMessage != null) {
                MessageDialog.newInstance(getString(R.string.error), errorMessage)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                focusCardNumber(i);
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the layout manager's child at the same index as the failing entry and focuses its card
     * number field.
     */
    private void focusCardNumber(int position) {
        if (cardListView == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) cardListView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View view = layoutManager.getChildAt(position);
        view.findViewById(R.id.edt_card_no).requestFocus();
    }

    /**
     * childCards stays null when there is no card type, no entry list or no presenter. Otherwise
     * it holds the selected entries with spaces removed, so "1234 5678" is sent as "12345678". A
     * ChildAccount is added only when a username was typed.
     */
    private AdditionalChildInfoRequest buildRequest()
    {
        ArrayList<ChildCardInfo> childCards = null;
        if (hasLinkedCards()) {
            ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
            if (cardEntries != null && presenter != null) {
                childCards = new ArrayList<>();
                for (int i = 0; i < cardEntries.size(); i++) {
                    ChildCardEntry cardEntry = cardEntries.get(i);
                    if (cardEntry == null || !cardEntry.isSelected() || cardEntry.getCardInfo() == null) {
                        continue;
                    }

                    String cardNumber = cardEntry.getCardInfo().getDisplayNumber().replaceAll(" ", "");
                    ChildCardInfo childCardInfo = new ChildCardInfo(cardEntry.getCardType(),
                            cardNumber);
                    childCards.add(childCardInfo);
                }
            }
        }

        if (!userNameEdit.getText().toString().isEmpty()) {
            ChildAccount childAccount = new ChildAccount(userNameEdit.getText().toString());
            return new AdditionalChildInfoRequest(childAccount, childCards);
        }

        return new AdditionalChildInfoRequest(null, childCards);
    }

    /**
     * Uses the same filter and the same space removal as buildRequest, but keeps the numbers as
     * char arrays for the OTP step.
     */
    private void collectCardNumbers() {
        if (!hasLinkedCards()) {
            return;
        }

        ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
        if (cardEntries == null) {
            return;
        }

        cardNumberChars = new ArrayList<>();

        for (int i = 0; i < cardEntries.size(); i++) {
            ChildCardEntry cardEntry = cardEntries.get(i);
            if (cardEntry == null || !cardEntry.isSelected() || cardEntry.getCardInfo() == null) {
                continue;
            }
            String cardNumber = cardEntry.getCardInfo().getDisplayNumber().replaceAll(" ", "");
            int maxLength = cardNumber.length();
            char [] numbers = new char [maxLength];
            cardNumber.getChars(0, maxLength, numbers, 0);
            cardNumberChars.add(numbers);
        }
    }

    /**
     * True if any entry is ticked. Together with a typed username, this decides whether Next calls
     * the API or just moves on.
     */
    private boolean hasSelectedCard() {
        if (!hasLinkedCards()) {
            return false;
        }

        ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
        if (cardEntries == null) {
            return false;
        }

        for (int i = 0; i < cardEntries.size(); i++) {
            ChildCardEntry cardEntry = cardEntries.get(i);
            if (cardEntry == null || !cardEntry.isSelected()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first selected transport card's number as it is shown, spaces included, or null
     * if there is none. The single-card dialog formats this number.
     */
    private String getSelectedCardNumber() {
        if (!hasLinkedCards()) {
            return null;
        }

        ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
        if (cardEntries == null) {
            return null;
        }

        for (int i = 0; i < cardEntries.size(); i++) {
            ChildCardEntry cardEntry = cardEntries.get(i);
            if (cardEntry == null || !cardEntry.isSelected() ||
                    cardEntry.getCardInfo() == null ||
                    !cardEntry.getCardInfo().isTransportCard()) {
                continue;
            }
            return cardEntry.getCardInfo().getDisplayNumber();
        }
        return null;
    }

    // Callbacks
    @Override
    public void showSuccess(AdditionalChildInfoResponse response) {
        if (response == null) {
            return;
        }

        responseReceived = true;
        if (additionalInfoRequest == null) {
            return;
        }

        if (additionalInfoRequest.isMultiCard()) {
            showMultiCardLinkedDialog(response);
            return;
        }
        handleResponse(response);
    }

    /**
     * A card-link request needs an OTP. The card numbers are collected first so the presenter can
     * pass them along with passwordChars.
     */
    private void handleResponse(AdditionalChildInfoResponse response) {
        // Handle card request that requires OTP
        if (additionalInfoRequest != null && additionalInfoRequest.isCardLinkRequest()) {
            collectCardNumbers();
            if (presenter != null) {
                presenter.forwardToOtpStep(childId, additionalInfoRequest, passwordChars,
                        cardNumberChars, response, childInfoRequest, watchSelected);
            }
            return;
        }

        // Regular case
        showSingleCardLinkedDialog(response);
    }

    /**
     * Sends the completion action through LocalBroadcastManager before proceed(false), so local
     * receivers get it even though this screen is leaving.
     */
    private void finishWithBroadcast() {
        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_ADDITIONAL_CHILD_INFO_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        proceed(false);
    }

    /**
     * With no card in the request, the flow finishes at once. Otherwise the title uses the card
     * type's display name and the body uses the formatted number of the first selected transport
     * card.
     */
    private void showSingleCardLinkedDialog(AdditionalChildInfoResponse response) {
        // No card request
        ChildCardInfo cardInfo = additionalInfoRequest.getCardInfo();
        if (cardInfo == null) {
            finishWithBroadcast();
            return;
        }

        String cardType = cardInfo.getCardType();
        String linkedName = CardTypes.getDisplayName(cardType, getActivity());
        String linkedNumber = AppUtils.getInstance().formatCardNumber(getSelectedCardNumber());

        showDialogWithListener(0, getString(R.string.notify_link_title, linkedName),
                getString(R.string.notify_link_content, linkedNumber),
                new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
            }

            @Override
            public void onNegative(DialogFragment dialog) {
            }

            // Only the neutral button ends the flow. The positive and negative handlers do
            // nothing.
            @Override
            public void onNeutral(DialogFragment dialog) {
                finishWithBroadcast();
            }
        });
    }

    /**
     * Joins the display names of the selected transport cards with " & " and their numbers with "
     * and ". For example, two ticked transport cards named A and B give the title text "A & B".
     */
    private void showMultiCardLinkedDialog(AdditionalChildInfoResponse response) {
        StringBuilder linkedName = new StringBuilder();
        StringBuilder linkedNumber = new StringBuilder();

        // Construct text for dialog
        ArrayList<ChildCardEntry> cardEntries = cardListAdapter.getEntries();
        if (cardEntries != null) {
            for (int i = 0; i < cardEntries.size(); i++) {
                ChildCardEntry cardEntry = cardEntries.get(i);
                if (cardEntry == null || !cardEntry.isSelected() ||
                        cardEntry.getCardInfo() == null ||
                        !cardEntry.getCardInfo().isTransportCard()) {
                    continue;
                }

                linkedName.append(CardTypes.getDisplayName(
                        cardEntry.getCardInfo().getCardType(), getActivity()));
                linkedNumber.append(cardEntry.getCardInfo().getDisplayNumber());
                // The separator depends on the index i, not on how many cards have been appended
                // so far.
                if (i < cardEntries.size() - 1) {
                    linkedName.append(" & ");
                    linkedNumber.append(" and ");
                }
            }
        }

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
                finishWithBroadcast();
            }
        });
    }

    /**
     * Passes the error and the current entries to handleCardResult.
     */
    @Override
    public void showError(LocalizedApiError error) {
        // cardListAdapter is null when there is no card type, so an empty list is passed then.
        ArrayList<ChildCardEntry> entries = cardListAdapter != null
                ? cardListAdapter.getEntries() : new ArrayList<ChildCardEntry>();
        handleCardResult(error, entries);
    }

    @Override
    public void onTextFormatted(String error) {
    }

    /**
     * Hides the keyboard on every click, including taps on the container, and then applies the
     * one-second throttle. Only btn_next does anything more.
     */
    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(v);
        // Prevent double clicked
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.btn_next:
                // The validators run in order and stop at the first failure, so at most one error
                // dialog appears. With no card ticked and no username, the API is skipped.
                if (hasSelectedCard() || !(userNameEdit.getText().toString().isEmpty())) {
                    if (validateCards()
                            && validateUserName()
                            && validatePassword()
                            && validateConfirmPassword()) {
                        // A missing presenter, hub fragment, profile or user token makes Next do
                        // nothing after validation passes.
                        if (presenter != null && childManagerFragment != null &&
                                childManagerFragment.getUserProfile() != null &&
                                childManagerFragment.getUserProfile().getUserToken() != null) {
                            // Stored before the submit call so that showSuccess and handleResponse
                            // can read the request that was sent.
                            additionalInfoRequest = buildRequest();
                            ActivateRequest request =
                                    new ActivateRequest(childManagerFragment.getUserProfile().getUserToken());
                            presenter.submitAdditionalInfo(request, childId, additionalInfoRequest, passwordChars);
                        }
                    }
                }
                else {
                    proceed(false); // proceed without calling API
                }
                break;
        }
    }

    /**
     * Detaches the presenter and clears the back listener before the view is destroyed, so neither
     * one refers to this fragment afterwards.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detach();
        }
        if (((MainActivity) getActivity()) != null) {
            ((MainActivity) getActivity()).setBackPressListener(null);
        }

        super.onDestroyView();
    }

    // Disable back actions
    @Override
    public void onAction() {
        Toast.makeText(getActivity(), "Can't back at this screen", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the host activity, which the presenter reads once in its constructor.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }
}
