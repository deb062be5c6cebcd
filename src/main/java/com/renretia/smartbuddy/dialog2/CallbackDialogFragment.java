/*
 * Relays this dialog's view callbacks (loading state, child data, messages) to the enclosing
 * fragment, but only when that parent is a BaseFragment; otherwise each call does nothing.
 * Subclasses can therefore report progress and errors through whichever screen hosts them, without
 * holding a reference to it.
 */
package com.renretia.smartbuddy.dialog2;

import android.app.DialogFragment;

import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.dialog.base.PresenterContract;

/**
 * Dialog that forwards its callbacks to the parent fragment.
 */
public class CallbackDialogFragment extends DialogFragment implements PresenterContract.View2 {

    @Override
    public void hideLoading() {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).hideLoading();
        }
    }

    @Override
    public void showLoading() {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).showLoading();
        }
    }

    @Override
    public void showChildData(String action, LocalizedApiError error) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).showChildData(action, error);
        }

    }

    /**
     * Unlike the other relays, this one is not an override, and it reaches the parent through
     * showMessage with the action and the value, not through a separate change callback.
     */
    public void onValueChanged(String action, String value) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).showMessage(action, value);
        }

    }

    @Override
    public void showMessage(int requestCode, String title, String message) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).showMessage(requestCode, title, message);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the guard lets the
        // same class be embedded without failing. The transparent decor lets the layout's own
        // background and shape show through.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }
    }
}
