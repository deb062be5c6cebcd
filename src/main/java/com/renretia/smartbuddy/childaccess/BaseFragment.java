/*
 * Base class for fragments that show message dialogs and a loading spinner and refresh the main
 * activity's cache helper. It holds at most one message dialog and one progress dialog. Each
 * message method hides loading and dismisses the previous dialog before showing a new one. When
 * hosted in MainActivity, it refreshes the cache on start if the fragment is visible, and on view
 * destruction if the parent is one of the listed tab fragments.
 */
package com.renretia.smartbuddy.childaccess;

import android.app.Fragment;
import android.app.ProgressDialog;

import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.dialog.base.PresenterContract;
import com.renretia.smartbuddy.home.HomeFragment;
import com.renretia.smartbuddy.ecommerce.CommerceFragment;
import com.renretia.smartbuddy.b.j.feed.FeedFragment;
import com.renretia.smartbuddy.model.LocalizedApiError;

public class BaseFragment extends Fragment implements PresenterContract.View2 {
    /**
     * The message dialog currently shown. Each show method replaces it, and dismissDialog sets it
     * back to null.
     */
    private MessageDialog messageDialog;
    private ProgressDialog progressDialog;

    @Override
    public void onStart() {
        super.onStart();
        if (this.isVisible()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).getCacheHelper().refresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof MainActivity) {
            // Only child screens of the main tabs trigger a refresh when they go away
            if (getParentFragment() != null &&
                    (getParentFragment() instanceof HomeFragment
                            || getParentFragment() instanceof FeedFragment
                            || getParentFragment() instanceof CommerceFragment
                            || getParentFragment() instanceof SettingsFragment)) {
                ((MainActivity)getActivity()).getCacheHelper().refresh();
            }
        }
    }

    public void showDialogWithListener(int code, String title,
                                           String message, MessageDialog.DialogActionListener listener) {
        hideLoading();
        dismissDialog();
        messageDialog = MessageDialog.newInstance(code, title, message);
        messageDialog.setListener(listener);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void showLoading() {
        // An existing progress dialog is reused. hideLoading sets it to null, so the next call
        // builds a new one.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showChildData(String title, LocalizedApiError error) {
        if (error != null) {
            hideLoading();
            dismissDialog();
            // A positive HTTP code is used first, then a positive API error code, and otherwise
            // the dialog has no code. For example, HTTP 0 with error code 12 shows a dialog with
            // 12. A null error shows nothing and leaves the loading state unchanged.
            if (error.getHttpErrorCode() > 0) {
                messageDialog = MessageDialog.newInstance(error.getHttpErrorCode(), title, error.toDisplayMessage(getActivity()));
                messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (error.getErrorCode() > 0) {
                messageDialog = MessageDialog.newInstance(error.getErrorCode(), title, error.toDisplayMessage(getActivity()));
                messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                messageDialog = MessageDialog.newInstance(title, error.toDisplayMessage(getActivity()));
                messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    public void showMessage(String title, String message) {
        hideLoading();
        dismissDialog();
        messageDialog = MessageDialog.newInstance(title, message);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void showMessage(int code, String title, String message) {
        hideLoading();
        dismissDialog();
        messageDialog = MessageDialog.newInstance(code, title, message);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    public void dismissDialog() {
        if (messageDialog != null) {
            // dismissAllowingStateLoss lets this run even after the fragment state has been saved,
            // where a plain dismiss would throw.
            messageDialog.dismissAllowingStateLoss();
            messageDialog = null;
        }
    }
}
