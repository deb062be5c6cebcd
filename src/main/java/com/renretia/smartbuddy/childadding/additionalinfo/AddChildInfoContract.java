/*
 * Declares what the add-child-info screen must provide. It shows either a localized API error or
 * the submit response, supplies a Context, and receives formatted card text through
 * TextFormatListener.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import android.content.Context;

import com.renretia.smartbuddy.childinfo.validation.TextFormatContract;
import com.renretia.smartbuddy.dialog.base.PresenterContract;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;

public interface AddChildInfoContract {
    interface AddChildInfoView extends PresenterContract.View2,
             TextFormatContract.TextFormatListener {
        void showError(LocalizedApiError localizedError);
        void showSuccess(AdditionalChildInfoResponse response);
        Context getContext();
    }
}
