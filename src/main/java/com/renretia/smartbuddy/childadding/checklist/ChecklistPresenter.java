/*
 * Loads one child's profile for the checklist screen. loadChildById shows the spinner, reads the
 * stored token and hands it with the id to a ChildRepository. One shared callback then hides the
 * spinner and forwards either the child or the error to the view.
 */
package com.renretia.smartbuddy.childadding.checklist;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.dialog.base.PresenterHolder;
import com.renretia.smartbuddy.utils.PrefsStore;

public class ChecklistPresenter extends PresenterHolder {
    private Context context;
    private ChecklistContract.ChecklistView view;
    private ChildRepository repository;

    public ChecklistPresenter(ChecklistContract.ChecklistView view){
        this.view = view;
        // The context is captured once here, so if the view has no context at construction every
        // later loadChildById call does nothing.
        this.context = view.getContext();
        repository = new ChildRepository();

        setPresenter(repository);
    }

    public void loadChildById(int childId){
        // When context or repository is missing, showLoading is skipped too, so no spinner appears
        // that no reply would hide.
        if (context != null && repository != null){
            if (view != null) view.showLoading();

            PrefsStore prefsStore = PrefsStore.getInstance(context);
            // The token is read from PrefsStore on every call rather than cached, so each request
            // uses the value stored at that moment.
            repository.loadChild(prefsStore.getXToken(), childId, childCallback);
        }
    }

    /**
     * Each reply calls hideLoading before drawing, which pairs with the showLoading call made
     * before the request.
     */
    private ValueCallback<Child> childCallback = new ValueCallback<Child>() {
        @Override
        public void onResult(Child result) {
            if (view != null){
                view.hideLoading();
                view.showChild(result);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null){
                view.hideLoading();
                view.showError(error);
            }
        }
    };
}
