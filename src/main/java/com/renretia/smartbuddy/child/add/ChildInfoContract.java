/*
 * Defines what the add-child screen must show and how submit results come back. ResponseCallback
 * adds a coded error path next to the ValueCallback result and error methods.
 */
package com.renretia.smartbuddy.child.add;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.dialog.base.PresenterContract;
import com.renretia.smartbuddy.childinfo.validation.TextFormatContract;

public interface ChildInfoContract {

    interface View extends PresenterContract.View2,TextFormatContract.TextFormatListener {

        /**
         * Receives the server's header error code and message when a submit gets HTTP 200 but
         * reports an error.
         */
        void showError(int code, String displayMessage);

        void showResponse(ChildInformationResponse response);

        /**
         * Receives failures delivered through onProfile, such as a non-200 submit status.
         */
        void showException(LocalizedApiError exception);



        void showChildCard(SchoolsResponse schoolsResponse);



        Context getContext();
    }

    interface ResponseCallback extends ValueCallback<ChildInformationResponse> {

        void onError(int code, String errorMessage);
    }

}
