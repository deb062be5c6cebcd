/*
 * Holds one presenter and releases its disposables in onDestroy, skipping a null presenter;
 * onStart does nothing.
 */
package com.renretia.smartbuddy.dialog.base;

public class PresenterHolder {

    private BasePresenterImpl presenter;

    public void setPresenter(BasePresenterImpl presenter) {
        this.presenter = presenter;
    }

    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
        }
    }

    public void onStart() {

    }
}
