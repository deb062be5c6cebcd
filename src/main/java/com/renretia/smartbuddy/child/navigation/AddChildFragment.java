package com.renretia.smartbuddy.child.navigation;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.ChildCardEntry;
import com.renretia.smartbuddy.ui.child.add.base.BaseAddChildFragment;

import java.util.ArrayList;

/**
 * Base of the steps that follow the add-child form (OTP, additional info): keeps what the flow
 * has gathered so far and knows how to leave the flow once the child is set up.
 */
public class AddChildFragment extends BaseAddChildFragment {

    /**
     * Request code the hub is registered with as target of the add-child screens.
     */
    private static final int REQUEST_CODE_ADD_CHILD = 1405;

    /**
     * This class's own copy of the child id. proceed reads it, and it stays null until init sets
     * it.
     */
    private String childId;
    private ChildInformationRequest childInfoRequest;
    private AdditionalChildInfoRequest additionalInfoRequest;
    private boolean watchSelected;

    /**
     * Keeps the state of the flow for this step: the id the server gave the child, the form's
     * request, the additional-info request (null until one is sent) and whether a watch was chosen.
     */
    public void init(String childId, ChildInformationRequest childInfoRequest,
                     AdditionalChildInfoRequest additionalInfoRequest, boolean watchSelected) {
        this.childId = childId;
        this.childInfoRequest = childInfoRequest;
        this.additionalInfoRequest = additionalInfoRequest;
        this.watchSelected = watchSelected;
    }

    /**
     * Leaves the add-child flow: all its screens are popped off the activity's back stack, the
     * hub (the target, request code 1405) is told to reload, and ACTION_ADD_CHILD makes it load
     * the children again with the new one selected. Unless skipChecklist is set, the hub then
     * opens the setup checklist of the child this flow created. The child id is the one given
     * to init, else the step's EXTRA_CHILD_ID argument.
     */
    public void proceed(boolean skipChecklist) {
        Activity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();
        if (activity == null || fragmentManager == null) {
            return;
        }
        // The step's argument is read only when init gave no id. An id already held is kept.
        if (childId == null && getArguments() != null) {
            childId = getArguments().getString("com.nets.smartbuddy.extras.EXTRA_CHILD_ID");
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on this manager's back stack,
        // not only the latest one.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // A step created without a target skips this call, so only the broadcasts reach the hub.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(REQUEST_CODE_ADD_CHILD, Activity.RESULT_OK, null);
        }

        Intent added = new Intent("com.nets.smartbuddy.actions.ACTION_ADD_CHILD");
        // isDigitsOnly is true for an empty string, so the empty check is still needed. For
        // example, "42" sends the extra 42, while "" or "c42" sends the broadcast without it.
        if (childId != null && TextUtils.isDigitsOnly(childId) && !childId.isEmpty()) {
            added.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", Integer.parseInt(childId));
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(added);

        // This is sent after ACTION_ADD_CHILD. LocalBroadcastManager delivers in the order sent,
        // so the hub reloads before the checklist opens. It needs an id that can be parsed, the
        // same rule as above.
        if (!skipChecklist && childId != null && TextUtils.isDigitsOnly(childId) && !childId.isEmpty()) {
            Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_CHILD_CHECKLIST");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", Integer.parseInt(childId));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Reports a failed card link. A card already linked elsewhere (6011 concession, 6016 EZ-Link)
     * is named with the last digits of the selected entry of that type; any other error is shown
     * as it is.
     */
    public void handleCardResult(LocalizedApiError error, ArrayList<ChildCardEntry> entries) {
        if (error != null) {
            String cardType = error.getErrorCode() == 6011 ? "CONCESSION"
                    : error.getErrorCode() == 6016 ? "EZLINK" : null;
            if (cardType != null) {
                String cardNumber = null;
                if (entries != null) {
                    for (ChildCardEntry entry : entries) {
                        // Only a selected entry of the matching type counts, and the first one
                        // found wins. With none, cardNumber stays null.
                        if (entry != null && entry.isSelected() && cardType.equals(entry.getCardType())
                                && entry.getCardInfo() != null) {
                            cardNumber = entry.getCardInfo().getDisplayNumber();
                            break;
                        }
                    }
                }
                // When the dialog is not shown, this falls through to the plain error dialog.
                if (showExistingCardDialog(error.getErrorCode(), cardNumber)) {
                    return;
                }
            }
        }
        // Also reached with a null error, and for codes other than 6011 and 6016.
        showErrorDialog(getString(R.string.error), error);
    }
}
