/*
 * When child data changes, checks whether the screen shown inside the home fragment still applies
 * to that child, and clears that nested back stack when it does not. It also passes concession
 * card OTPs on to whatever fragment fills the main container. Both methods return quietly when the
 * fragment they need is missing.
 */
package com.renretia.smartbuddy.childfragment;

import android.app.Fragment;
import android.app.FragmentManager;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;
import com.renretia.smartbuddy.addchild.child.ChildProfileFragment;
import com.renretia.smartbuddy.alarm.AlarmListFragment;
import com.renretia.smartbuddy.allowance.AllowanceFragment;
import com.renretia.smartbuddy.goal.edit.AddGoalLogoFragment;
import com.renretia.smartbuddy.goal.edit.GoalCompleteFragment;
import com.renretia.smartbuddy.goal.edit.GoalEditFragment;
import com.renretia.smartbuddy.goal.edit.GoalFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.ui.activity.ActivityFragment;
import com.renretia.smartbuddy.heartrate.view.HeartRateFragment;
import com.renretia.smartbuddy.browser.SavingsFragment;
import com.renretia.smartbuddy.b.c.sedentary.SedentaryAlertFragment;
import com.renretia.smartbuddy.spending.allowance.SpendingFragment;
import com.renretia.smartbuddy.spending.allowance.TransactionHistoryFragment;
import com.renretia.smartbuddy.stamp.StampDetailFragment;
import com.renretia.smartbuddy.stamp.StampListFragment;
import com.renretia.smartbuddy.home.HomeFragment;
import com.renretia.smartbuddy.concessioncard.otp.ConcessionCardOtpView;
import com.renretia.smartbuddy.childaccess.BaseFragment;

public class ChildHomeFragment extends BaseFragment implements ConcessionCardOtpView.ConcessionCardCallback {

    /**
     * Called when the child data is update to check the current child being shown on screen is still
     * valid based on the updated child data.
     *
     * @param child updated child data.
     */
    protected void onChildSelected(Child child) {

        // Acts only when child_container holds a HomeFragment, since the screens checked below
        // live in that fragment's own child manager.
        if (getChildFragmentManager() == null || !(getChildFragmentManager().findFragmentById(R.id.child_container) instanceof HomeFragment)) {
            return;
        }

        if (getChildFragmentManager().findFragmentById(R.id.child_container).getChildFragmentManager() == null) {
            return;
        }

        // Two levels down: this fragment's child manager holds HomeFragment, and HomeFragment's
        // child manager holds the current screen in home_container.
        final FragmentManager childFragmentManager =
                getChildFragmentManager().findFragmentById(R.id.child_container).getChildFragmentManager();
        Fragment currentFragment =
                getChildFragmentManager().
                        findFragmentById(R.id.child_container).
                        getChildFragmentManager().findFragmentById(R.id.home_container);

        if (currentFragment == null) {
            return;
        }

        // Profile and goal screens are kept whatever the new child data holds.
        if (currentFragment instanceof ChildProfileFragment || currentFragment instanceof GoalFragment
                || currentFragment instanceof GoalCompleteFragment
                || currentFragment instanceof GoalEditFragment
                || currentFragment instanceof AddGoalLogoFragment) {
            return;
        } else if (currentFragment instanceof SpendingFragment || currentFragment instanceof TransactionHistoryFragment) {
            if (child.getPrimaryCardType() != null) {
                return;
            }
            // popBackStackImmediate with a null name and POP_BACK_STACK_INCLUSIVE pops every entry
            // on HomeFragment's back stack at once, so the screen goes away before this method
            // returns.
            childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (currentFragment instanceof SavingsFragment
                || currentFragment instanceof StampListFragment
                || currentFragment instanceof StampDetailFragment
                || currentFragment instanceof AllowanceFragment) {
            // Savings, stamp and allowance screens stay only while the child has an active card of
            // the kind hasActiveSbCard checks.
            if (child.hasActiveSbCard()) {
                return;
            }
            childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (currentFragment instanceof WatchHealthFragment
                || currentFragment instanceof ActivityFragment
                || currentFragment instanceof HeartRateFragment
                || currentFragment instanceof AlarmListFragment
                || currentFragment instanceof SedentaryAlertFragment) {
            // Watch screens stay only while the child has a wearable; e.g. a child whose
            // hasWearable() turns false while HeartRateFragment is shown has the whole nested
            // stack cleared. A screen that matches none of these branches is left alone.
            if (child.hasWearable()) {
                return;
            }
            childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    @Override
    public void forwardConcessionCardOtp(ConcessionCardOTP concessionCardOTP) {

        if (getFragmentManager() == null) {
            return;
        }

        final Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);

        if (fragment != null && fragment instanceof ConcessionCardOtpView.ConcessionCardCallback) {
            ((ConcessionCardOtpView.ConcessionCardCallback) fragment).forwardConcessionCardOtp(concessionCardOTP);
        }

    }
}
