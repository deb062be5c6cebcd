/*
 * Drives the prompts shown before watch setup: showSetupPrompt checks whether a child's profile
 * has a birth date, height and weight, then shows one of two message dialogs. From the
 * complete-profile dialog, the negative callback goes straight to the watch sync screen, while the
 * positive callback leads through a reminder to press save and then opens the child profile
 * editor. The incomplete-profile dialog leads only to that reminder. Every dialog is shown through
 * the context's fragment manager, and the fragment passed in decides which fragment manager hosts
 * the next screen.
 */
package com.renretia.smartbuddy.health;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.text.TextUtils;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.addchild.child.ChildProfileFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.analytics.PageName;

/**
 * A class provides all prompts for watch setup journey
 */

public class WatchSetupHelper {
    /**
     * Used for strings, analytics and, cast to Activity, the fragment manager for every dialog, so
     * a non-Activity context makes each show call throw a ClassCastException.
     */
    private Context context;

    public WatchSetupHelper(Context context) {
        this.context = context;
    }

    public void showSetupPrompt(Child child, Fragment fragment) {
        if (isProfileComplete(child)) {
            showCompleteProfileDialog(child, fragment);
        } else {
            showIncompleteProfileDialog(child, fragment);
        }
    }

    /**
     * Needs a non-null child with a non-empty birth date and a health profile whose height and
     * weight are positive; height is truncated by intValue first, so a height of 0.9 counts as
     * missing.
     */
    public boolean isProfileComplete(Child child) {
        return (child != null && !TextUtils.isEmpty(child.getDateOfBirth())
                && child.getHealthProfile() != null
                && child.getHealthProfile().getHeight().intValue() > 0
                && child.getHealthProfile().getWeight() > 0);
    }

    private void showCompleteProfileDialog(final Child child, final Fragment fragment) {
        AnalyticsTracker.getInstance().trackPage(PageName.watch_setup_complete_profile, null, context);
        // This is the only prompt that sets button labels.
        final MessageDialog dialog = MessageDialog.newInstance("", context.getResources().getString(R.string.update_child_profile_first));
        dialog.setButtonLabels(context.getResources().getString(R.string.no), context.getResources().getString(R.string.yes));
        dialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialogFragment) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnUpdateChildProfile_Yes, null, context);
                showSaveReminderDialog(child, fragment);
            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {

            }

            @Override
            public void onNegative(DialogFragment dialogFragment) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnUpdateChildProfile_No, null, context);
                openWatchSync(fragment, child);
            }
        });
        dialog.show(((Activity) context).getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void openChildDetail(Child child, Fragment targetFragment) {
        // Does nothing without a target fragment; the profile screen goes into the home_container
        // of that fragment's own child fragment manager.
        if (targetFragment != null && targetFragment.getChildFragmentManager() != null) {
            FragmentTransaction ft = targetFragment.getChildFragmentManager().beginTransaction();
            Fragment fragment = ChildProfileFragment.newInstance(false, child, true, true);
            // The target fragment and request code 1405 are set only when the container currently
            // shows a WatchHealthFragment.
            if (targetFragment.getChildFragmentManager().findFragmentById(R.id.home_container) instanceof WatchHealthFragment) {
                fragment.setTargetFragment(targetFragment.getChildFragmentManager().findFragmentById(R.id.home_container), 1405);
            }
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
            // Added rather than replaced, so the screen underneath stays, and the back-stack entry
            // lets back navigation remove the profile screen.
            ft.add(R.id.home_container, fragment, ChildProfileFragment.class.getSimpleName());
            ft.addToBackStack(ChildProfileFragment.class.getSimpleName());
            ft.commit();
        }
    }

    private void showIncompleteProfileDialog(final Child child, final Fragment fragment) {
        AnalyticsTracker.getInstance().trackPage(PageName.watch_setup_incomplete_profile, null, context);
        final MessageDialog dialog =
                MessageDialog.newInstance("", context.getResources().getString(R.string.update_profile_now));
        // Only the neutral callback acts here: it dismisses this dialog and then shows the save
        // reminder, while the positive and negative callbacks do nothing.
        dialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialogFragment) {

            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {
                dialog.dismiss();
                showSaveReminderDialog(child, fragment);
            }

            @Override
            public void onNegative(DialogFragment dialogFragment) {

            }
        });
        dialog.show(((Activity) context).getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void showSaveReminderDialog(final Child child, final Fragment fragment) {
        AnalyticsTracker.getInstance().trackPage(PageName.watch_setup_remind_save, null, context);
        final MessageDialog dialog =
                MessageDialog
                        .newInstance("", context.getResources().getString(R.string.please_click_save_when_update_child_profile));
        dialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialogFragment) {

            }

            @Override
            public void onNeutral(DialogFragment dialogFragment) {
                // Dismissing first keeps this reminder from staying over the profile editor that
                // openChildDetail adds.
                dialog.dismiss();
                openChildDetail(child, fragment);
            }

            @Override
            public void onNegative(DialogFragment dialogFragment) {

            }
        });
        dialog.show(((Activity) context).getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    public void openWatchSync(Fragment fragment, Child child) {
        // Returns silently when there is no fragment or no parent fragment, because the sync
        // screen is added through the parent's fragment manager.
        if (fragment == null || fragment.getParentFragment() == null) {
            return;
        }
        // The child must be non-null here, since its health profile is read for the new screen.
        Fragment setupDeviceFragment = WatchSyncFragment.newInstance(false, child, child.getHealthProfile());
        if (fragment.getParentFragment() instanceof ChildHubFragment) {
            // Uses the same request code, 1405, as openChildDetail, but with the ChildHubFragment
            // parent as the target.
            setupDeviceFragment.setTargetFragment(fragment.getParentFragment(), 1405);
        }
        FragmentManager fm = fragment.getParentFragment().getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        // Placed in main_container under the WatchSyncFragment tag name, which also names the
        // back-stack entry.
        transaction.add(R.id.main_container, setupDeviceFragment, FragmentTag.WatchSyncFragment.getName());
        transaction.addToBackStack(FragmentTag.WatchSyncFragment.getName());
        transaction.commit();
    }
}
