package com.renretia.smartbuddy.dialog.base;

import com.renretia.smartbuddy.request.ResponseHandler;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Common Presenter
 */

public class BasePresenterImpl extends ResponseHandler {

    protected CompositeDisposable disposables;

    /**
     * Must run before anything adds to disposables; release() leaves the field null, so a reused
     * presenter needs this call again.
     */
    public void init() {
        disposables = new CompositeDisposable();
    }

    /**
     * Safe to call more than once: after the first call the field is null and the block is
     * skipped.
     */
    public void release() {
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
            disposables = null;
        }
    }
}
