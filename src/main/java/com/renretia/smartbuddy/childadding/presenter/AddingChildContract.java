/*
 * Declares the screen callbacks for adding a child: OTP result, child info, additional info and
 * three ways of showing errors. It also declares a child-info callback that adds a raw
 * code-and-message error path beside the usual result and error calls.
 */
package com.renretia.smartbuddy.childadding.presenter;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.dialog.base.PresenterContract;

public interface AddingChildContract {
    interface AddingChildView extends PresenterContract.View2{
        void showOtpResult(ChildOTPResponse data);
        void showChildInfo(ChildInformationResponse childInformationResponse);
        void showAdditionalInfoResult(AdditionalChildInfoResponse additionalChildInfoResponse);
        void showError(LocalizedApiError error);
        /**
         * The presenter passes true here for OTP errors and false for errors from the other two
         * requests.
         */
        void showErrorWithRetry(LocalizedApiError error, boolean showDialog);
        void showErrorMessage(int code, String message);

        Context getContext();
    }

    interface ChildInfoCallback extends ValueCallback<ChildInformationResponse>{
        /**
         * The repository calls this only when the child-info reply carries API error code 5005.
         */
        void showInfoError(int code, String message);
    }
}
