/*
 * Keeps a fragment's child field up to date from local broadcasts, and only while the fragment is
 * resumed, since the receiver is registered in onResume and removed in onPause. A child change
 * stores the new child and calls the onChildSelected hook, while a profile update only stores it.
 */
package com.renretia.smartbuddy.childfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.childaccess.BaseFragment;

public class ChildAwareFragment extends BaseFragment {

    protected Child child;

    /**
     * Both actions read the same extra into child; only the change action goes on to call
     * onChildSelected.
     */
    private BroadcastReceiver childReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.nets.smartbuddy.actions.ACTION_CHILD_CHANGE")) {
                child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                onChildSelected(child);
            } else if (action.equals("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE")) {
                child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHILD_CHANGE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(childReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(childReceiver);
    }

    /**
     * Does nothing here; subclasses override it to react after child has already been replaced.
     */
    public void onChildSelected(Child child) {}

    public void onChildProfileUpdated(Child child) {}

}
