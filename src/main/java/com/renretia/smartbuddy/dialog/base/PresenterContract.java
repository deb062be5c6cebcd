/*
 * Declares what a view must offer a presenter: a message by id with error details, child data
 * returned with a LocalizedApiError, and a loading indicator.
 */
package com.renretia.smartbuddy.dialog.base;

import com.renretia.smartbuddy.model.LocalizedApiError;

public interface PresenterContract {

    interface View2 {

        void showMessage(final int messageId, final String throwableName, final String message);

        void showChildData(final String response, LocalizedApiError apiError);

        void showLoading();

        void hideLoading();

    }

}
