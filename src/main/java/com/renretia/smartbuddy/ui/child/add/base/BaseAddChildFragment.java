package com.renretia.smartbuddy.ui.child.add.base;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.utils.AppUtils;

/**
 * Base of the add-child screens: the dialogs of BaseFragment plus the card and child state the
 * steps of the flow share. Errors the presenters report through showChildData go to
 * showErrorDialog, so a step can show them its own way.
 */
public class BaseAddChildFragment extends BaseFragment {

    /**
     * Server codes for a card that is already linked to another child: 6011 a concession card,
     * 6016 an EZ-Link card.
     */
    private static final int ERROR_CONCESSION_CARD_EXISTS = 6011;
    private static final int ERROR_EZLINK_CARD_EXISTS = 6016;

    /**
     * Id of the child the server created in this flow; -1 until a reply has given one.
     */
    private int childId = -1;

    /**
     * -1 restores the state before the server has created a child.
     */
    public void setChildId(int childId) {
        this.childId = childId;
    }

    /**
     * Shows the "card already linked" dialog when the code says the card is in use, with the
     * card's name and the last four digits of the number entered. Returns false, showing nothing,
     * for any other code.
     */
    public boolean showExistingCardDialog(int errorCode, String cardNumber) {
        if (errorCode != ERROR_CONCESSION_CARD_EXISTS && errorCode != ERROR_EZLINK_CARD_EXISTS) {
            return false;
        }
        // Without an activity getString would throw; the code still counts as handled, so the
        // caller shows nothing else.
        if (getActivity() == null) {
            return true;
        }
        String cardTypeName = getString(errorCode == ERROR_CONCESSION_CARD_EXISTS
                ? R.string.cc_card : R.string.ezlink_card);
        // Spaces removed so the last four are digits: "1234 5678" gives "5678".
        String digits = cardNumber != null ? cardNumber.replaceAll(" ", "") : null;
        showMessage(errorCode, getString(R.string.exist_card_title),
                getString(R.string.exist_card_content, cardTypeName,
                        AppUtils.getInstance().lastFourDigits(digits)));
        // True tells the caller the error was shown and needs no other dialog.
        return true;
    }

    /**
     * Shows an error reply as a message dialog; the steps override it.
     */
    public void showErrorDialog(String title, LocalizedApiError error) {
        // BaseFragment's own display; calling super keeps this from looping through the override
        // below.
        super.showChildData(title, error);
    }

    @Override
    public void showChildData(String title, LocalizedApiError error) {
        // Routed through showErrorDialog so a step overrides that one method only.
        showErrorDialog(title, error);
    }

    /**
     * Closes the dialogs this screen still shows; called while its views go away.
     */
    public void clearViews() {
        // Both are closed so no dialog stays on the window after the views are gone.
        hideLoading();
        dismissDialog();
    }
}
