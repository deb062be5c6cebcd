/*
 * Builds the OTP step fragment from the data gathered on the additional info screen and shows it
 * over the current content with slide animations. The OTP fragment is added, not swapped in, and
 * it goes onto the back stack under its tag, so popping it shows this screen again.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import android.app.Fragment;
import android.app.FragmentTransaction;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.childadding.presenter.ChildSetupFlowHost;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;

import java.util.ArrayList;

/**
 * Opens the OTP step from the additional child info screen.
 */
public class AdditionalInfoNavigator {

    public void showOtpFragment(AdditionalChildInfoFragment view, final String childId,
                                AdditionalChildInfoRequest info, char [] password,
                                ArrayList<char[]> cardNumbers, AdditionalChildInfoResponse infoResponse,
                                ChildInformationRequest childInfoRequest, boolean watchSelected) {
        Fragment otpFragment = ChildSetupFlowHost.newInstance(childId, info, password,
                cardNumbers, infoResponse, childInfoRequest, watchSelected);

        // Retain target fragment
        if (view.getTargetFragment() instanceof ChildHubFragment) {
            // Passes the hub fragment on as the OTP fragment's target so it can be reached from
            // the next step.
            otpFragment.setTargetFragment(view.getTargetFragment(), 1405);
        }

        FragmentTransaction transaction = view.getFragmentManager().beginTransaction();
        // The four animators are, in order, enter, exit, pop enter and pop exit.
        transaction.setCustomAnimations(
                R.animator.slide_in_left,
                R.animator.slide_out_right,
                R.animator.slide_in_right,
                R.animator.slide_out_left
        );

        // Uses add rather than replace, so the info fragment stays in main_container underneath
        // the OTP fragment.
        transaction.add(R.id.main_container, otpFragment,
                FragmentTag.AddingChildAdditionalOTPFragment.getName());
        transaction.addToBackStack(FragmentTag.AddingChildAdditionalOTPFragment.getName());
        transaction.commit();
    }

}
