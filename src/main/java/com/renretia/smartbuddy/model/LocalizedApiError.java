/*
 * Extends ApiError with a string resource id and turns the error into display text.
 * toDisplayMessage checks these cases in order: an HTTP status above zero, then a negative error
 * code with a resource id, then the server message, then a generic unknown-error text.
 */
package com.renretia.smartbuddy.model;

import android.content.Context;

import com.nets.smartbuddy.R;

public class LocalizedApiError extends ApiError{
    private int errorMessageResource;

    public LocalizedApiError(int httpErrorCode) {
        setHttpErrorCode(httpErrorCode);
    }

    public LocalizedApiError(int errorCode, int errorMessageResource) {
        super();
        this.errorMessageResource = errorMessageResource;
        setErrorCode(errorCode);
    }

    public LocalizedApiError(int errorCode, String errorMessage) {
        super();
        setErrorMessage(errorMessage);
        setErrorCode(errorCode);
    }

    public String toDisplayMessage(Context context) {
        if (getHttpErrorCode() > 0 && context != null) {
            // For example, new LocalizedApiError(503) yields the service-unavailable string
            // formatted with 503.
            return context.getString(R.string.service_temporarily_unavailable, getHttpErrorCode());
        }

        if (getErrorCode() < 0 && context != null && errorMessageResource > 0) {
            return context.getString(errorMessageResource);
        }

        if (getErrorMessage() != null && !getErrorMessage().isEmpty()) {
            return getErrorMessage();
        }

        if (context != null) {
            return context.getString(R.string.unknown_error);
        } else {
            // Without a Context no resource can be loaded, so a fixed English text is returned.
            return "Unknown Error";
        }
    }
}
