/*
 * Confirmation screen of account deletion. The delete button checks the network and calls
 * SessionLoader.load with deleteRequest true, while a non-cancelable progress dialog covers the
 * request. Success pushes the code screen on top, and failure shows the server's message. The
 * loader is created in onCreate and released in onDestroy, which also dismisses the dialog, so the
 * request is cancelled when the screen goes.
 */
package com.renretia.smartbuddy.ui.account;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.account.DeleteAccountResponse;
import com.renretia.smartbuddy.utils.CommonUtils;

/**
 * First step of deleting the account: the user confirms here, the server is asked to start the
 * deletion and emails a code, and the code is entered in UserActivationFragment (tag 303).
 */
public class DeleteAccountFragment extends Fragment implements View.OnClickListener {

    private SessionLoader sessionLoader;
    private ProgressDialog progressDialog;
    /**
     * Shared by both buttons, so a back tap within a second after a delete tap is ignored as well.
     */
    private long lastClickTime = 0;

    public static DeleteAccountFragment newInstance() {
        return new DeleteAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionLoader = new SessionLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_delete_account, container, false);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        hideProgress();
        // Cancels a deletion request still in flight, so its callbacks do not run on a destroyed
        // fragment.
        sessionLoader.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Double taps within a second are ignored, so only one deletion request goes out.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_delete:
                // Without a network no request is sent and only an error dialog appears.
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    requestDeletion();
                } else {
                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
        }
    }

    private void requestDeletion() {
        showProgress();
        sessionLoader.load(new SessionLoaderCallbacks.Callback() {
            @Override
            public void onSuccess(DeleteAccountResponse response) {
                hideProgress();
                showCodeScreen(response);
            }

            @Override
            public void onSuccess(DeleteAccountResponse response, int type) {
                hideProgress();
            }

            @Override
            public void onError(LocalizedApiError localizedApiError) {
                // The dialog carries the server's error code alongside the localized message.
                hideProgress();
                MessageDialog.newInstance(localizedApiError.getErrorCode(), getString(R.string.error),
                        localizedApiError.toDisplayMessage(getActivity()))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }, true);
    }

    /**
     * The code screen gets the server's remaining time for the code; a null value starts no
     * timer there.
     */
    private void showCodeScreen(DeleteAccountResponse response) {
        Long remainingTimeout = response != null ? response.getRemainingTimeout() : null;
        UserActivationFragment activationFragment = UserActivationFragment.newInstance(303, remainingTimeout);

        // add keeps this screen underneath and addToBackStack lets back return to it; the four
        // animations are enter, exit, and the enter and exit played when going back.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        transaction.add(R.id.settings_container, activationFragment, UserActivationFragment.class.getSimpleName());
        transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
        transaction.commit();
    }

    private void showProgress() {
        // A dialog that is already showing is reused, so a second call does not stack a second
        // one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulled so the next showProgress builds a fresh dialog.
            progressDialog = null;
        }
    }
}
