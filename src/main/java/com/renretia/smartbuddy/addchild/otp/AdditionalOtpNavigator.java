/*
 * Opens the child setup flow from the child hub fragment. It creates a ChildSetupFlowHost with the
 * OTP reference, token, request, OTP values and response. It then adds that fragment to the main
 * container in one animated transaction placed on the back stack.
 */
package com.renretia.smartbuddy.addchild.otp;

import android.app.FragmentTransaction;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.childadding.presenter.ChildSetupFlowHost;

import java.util.ArrayList;

public class AdditionalOtpNavigator {
    public void showAdditionalOtp(
            ChildHubFragment fragment,
            String otpReference,
            String xToken,
            AdditionalChildInfoRequest request,
            ArrayList<char[]> otpValues,
            AdditionalChildInfoResponse response) {

        ChildSetupFlowHost otpFragment = ChildSetupFlowHost.newInstance(otpReference, xToken, request, otpValues,
                response);

        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(/* enter: */ R.animator.slide_in_left,
                /* exit */ R.animator.slide_out_right,
                /* popEnter */ R.animator.slide_in_right,
                /* popExit */ R.animator.slide_out_left);
        // add rather than replace keeps the hub fragment in the container under the new one. The
        // tag lets the fragment be found again by name.
        transaction.add(R.id.main_container, otpFragment,
                FragmentTag.AddingChildAdditionalOTPFragment.getName());

        // Recording the transaction means Back reverses it, removing the flow fragment with the
        // pop animations.
        transaction.addToBackStack(FragmentTag.AddingChildAdditionalOTPFragment.getName());
        transaction.commit();
    }
}
