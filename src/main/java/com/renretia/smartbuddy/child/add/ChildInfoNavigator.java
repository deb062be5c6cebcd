/*
 * Pushes the next add-child step, either the OTP screen or the additional-info screen, on top of
 * the current AddChildFragment. Each method creates the fragment, carries over a ChildHubFragment
 * target, applies slide animations and adds the fragment to the back stack under its tag.
 */
package com.renretia.smartbuddy.child.add;

import android.app.Fragment;
import android.app.FragmentTransaction;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.ui.child.add.info.AddChildFragment;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.addchild.otp2.AddChildOtpFragment;
import com.renretia.smartbuddy.childadding.additionalinfo.AdditionalChildInfoFragment;

public class ChildInfoNavigator {

    public ChildInfoNavigator() {

    }

    /**
     * A null targetFragment does nothing. The host must be attached so that getFragmentManager
     * returns a manager.
     */
    public void showOtpFragment(AddChildFragment targetFragment, ChildInformationRequest child, ChildInformationResponse requestResponse, boolean isFirst, char[] otp, boolean isCompanionShows){

        if (null != targetFragment){

            Fragment fragment = AddChildOtpFragment.newInstance(child, requestResponse, isFirst, otp, isCompanionShows);
            // Only a ChildHubFragment target is forwarded, with request code 1405, so the new step
            // can deliver its result to the hub instead of to this fragment; any other target is
            // dropped.
            if(targetFragment.getTargetFragment() instanceof ChildHubFragment){
                fragment.setTargetFragment(targetFragment.getTargetFragment(), 1405);
            }
            FragmentTransaction fragmentTransaction = targetFragment.getFragmentManager().beginTransaction();
            // The four animators are enter, exit, pop-enter and pop-exit, in that order. add keeps
            // the current fragment underneath instead of replacing it.
            fragmentTransaction
                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                            R.animator.slide_in_right, R.animator.slide_out_left)
                    .add(R.id.main_container, fragment, FragmentTag.AddingChildOTPFragment.getName());
            // Using the tag as the back-stack name lets Back, or a pop by that name, remove just
            // this step.
            fragmentTransaction.addToBackStack(FragmentTag.AddingChildOTPFragment.getName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Follows the same flow as showOtpFragment, but passes the OTP as a string and uses the
     * additional-info tag.
     */
    public void showAdditionalInfoFragment(AddChildFragment targetFragment, String otp, ChildInformationRequest child, boolean isFirst) {

        if (null != targetFragment) {

            Fragment fragment = AdditionalChildInfoFragment.newInstance(otp, child, isFirst);
            if(targetFragment.getTargetFragment() instanceof ChildHubFragment){
                fragment.setTargetFragment(targetFragment.getTargetFragment(), 1405);
            }

            FragmentTransaction fragmentTransaction = targetFragment.getFragmentManager().beginTransaction();
            fragmentTransaction
                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                            R.animator.slide_in_right, R.animator.slide_out_left)
                    .add(R.id.main_container, fragment, FragmentTag.AddingChildAdditionalInfoFragment.getName());
            fragmentTransaction.addToBackStack(FragmentTag.AddingChildAdditionalInfoFragment.getName());
            fragmentTransaction.commit();
        }
    }
}
