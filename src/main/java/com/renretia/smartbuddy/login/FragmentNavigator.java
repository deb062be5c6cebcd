/*
 * Opens the change password screen over a ChildHubFragment when the caller reports an expired
 * password. It acts only when the context is a MainActivity and the host has a fragment manager,
 * and it returns whether the screen was added.
 */
package com.renretia.smartbuddy.login;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.user.UserProfile;

/*
This class provides functionality to launch
the change password fragment
 */

public class FragmentNavigator {
    private Context context;
    private ChildHubFragment host;

    public FragmentNavigator(Context context, ChildHubFragment host) {
        this.context = context;
        this.host = host;
    }

    // This method navigates user to change password screen when the password is expired
    public boolean navigateToProfile(boolean isPasswordExpired, UserProfile profile) {
        // The flag on MainActivity is cleared before the host check, so it is reset even when
        // nothing is shown and false is returned.
        if (isPasswordExpired && context instanceof MainActivity) {
            ((MainActivity) context).setPasswordExpired(false);
            Fragment passwordFragment = ChangePasswordFragment.newInstance(profile);
            if (host != null && host.getFragmentManager() != null) {
                // The password screen reports its results back to the host with request code 1405.
                passwordFragment.setTargetFragment(host, 1405);
                FragmentTransaction transaction = host.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.main_container, passwordFragment, ChangePasswordFragment.class.getSimpleName());
                // The back-stack entry lets a back press remove the password screen again.
                transaction.addToBackStack(ChangePasswordFragment.class.getSimpleName());
                transaction.commit();
                return true;
            }
        }
        return false;
    }
}
