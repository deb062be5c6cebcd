/*
 * Declares the view for the additional-child OTP step. The view supplies the OTP text and a
 * context, and receives either an AdditionalChildInfoResponse or a localized error, besides the
 * inherited view and text-format hooks.
 */
package com.renretia.smartbuddy.addchild.otp;

import android.content.Context;

import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.dialog.base.PresenterContract;
import com.renretia.smartbuddy.childinfo.validation.TextFormatContract;

public interface AdditionalOtpContract {

    interface AdditionalOtpView extends PresenterContract.View2, TextFormatContract.TextFormatListener {

        String getOtpText(String text);

        void showOtpError(LocalizedApiError error);

        void showOtpResponse(AdditionalChildInfoResponse response);

        void hideOtpProgress();

        Context getContext();
    }
}
