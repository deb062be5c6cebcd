/*
 * Declares the contract between the child screen presenter and its view, plus two callback types
 * the repository uses to report results. Both callbacks extend ValueCallback<Child> and add a hook
 * that fires partway through a chained request, before the final Child arrives.
 */
package com.renretia.smartbuddy.addchild.child;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.SuccessResponse;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.user.AccountRequest;
import com.renretia.smartbuddy.dialog.base.PresenterContract;
import com.renretia.smartbuddy.childinfo.validation.TextFormatContract;

public interface ChildContract {

    interface ChildView extends PresenterContract.View2, TextFormatContract.TextFormatListener {

        void showError(LocalizedApiError error);

        void showResponse(SchoolsResponse response);

        void showChildResponse(SyncRecord response);

        void showChildResult(SyncRecord response, AccountRequest postChild);

        void showRegisterResult(SuccessResponse successResponse);

        void showAddError(LocalizedApiError error);

        void showChildDetail(Child content);

        void showRemoveError(LocalizedApiError error);

        void showChild(Child body);

        void showLoadError(LocalizedApiError error);

        void showEditError(LocalizedApiError error);

        void onRemoved();

        void showNoChildSelected();

        Context getContext();
    }

    /**
     * onInfoResponse receives the school list while the child profile request that follows it is
     * still pending, so it always arrives before the ValueCallback result.
     */
    interface ChildInfoCallback extends ValueCallback<Child> {
        void onInfoResponse(SchoolsResponse childs);
    }

    /**
     * onNoChildSelected fires once a profile update is accepted, before the reloaded child is
     * delivered.
     */
    interface ChildSelectCallback extends ValueCallback<Child> {
        void onNoChildSelected();
    }
}
