/*
 * Turns Retrofit responses and RxJava errors into callback calls for its subclasses.
 * handleResponse reads an ApiError from the headers of a successful response and calls onResult
 * only when that code is 0. handleError maps a thrown error to a LocalizedApiError. Both methods
 * report every failure through onProfile, using -2 when no better code exists.
 */
package com.renretia.smartbuddy.request;

import com.google.gson.JsonSyntaxException;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.LocalizedApiError;

import java.io.IOException;

/**
 * Base class for presenters that pass api responses and errors to a callback
 */
public abstract class ResponseHandler {
    /**
     * Fallback code for errors that have no server code; because it is not 0, a missing ApiError
     * header is also treated as an error.
     */
    private int defaultErrorCode = -2;

    /**
     * Handle response, extract the {@link ApiError} object and return the callback
     * @param response the response data
     * @param callback the callback handler
     * @param <T> typed data
     * @return typed data
     */
    public <T> T handleResponse(retrofit2.Response<T> response, ValueCallback<T> callback){
        if (response!=null) {
            if (response.isSuccessful()) {
                try {
                    // Starts at -2, so if ApiError.fromResponse returns null the response goes to
                    // onProfile with -2 and the errorMessage header, and never to onResult.
                    int errorCode = defaultErrorCode;
                    String errorMessage = response.headers().get("errorMessage");

                    ApiError error = ApiError.fromResponse(response.headers());
                    if (error != null) {
                        errorCode = error.getErrorCode();
                        errorMessage = error.getErrorMessage();
                    }

                    // Example: header code 0 passes the body to onResult and returns it; code 5
                    // sends code 5 and its message to onProfile, and the method then returns null.
                    if (errorCode == 0) {
                        callback.onResult(response.body());
                        return response.body();
                    } else {
                        callback.onProfile(new LocalizedApiError(errorCode, errorMessage));
                    }

                } catch (Exception e) {
                 // Any exception in the block lands here, including one thrown from
                 // callback.onResult, so in that case onProfile can follow an onResult.
                 callback.onProfile(new LocalizedApiError(defaultErrorCode, e.getMessage()));
                } // unexpected error
            } else {
                // HTTP failure: the status code and reason phrase are passed on as the error.
                callback.onProfile(new LocalizedApiError(response.code(), response.message()));
            }
        }
        else {
            // A missing response is reported with -2 and a string resource instead of a message
            // text.
            callback.onProfile(new LocalizedApiError(defaultErrorCode, R.string.unknown_error));
        }
        return null;
    }

    /**
     * Handle the error throwable
     * @param e the error
     * @param callback callback handler
     * @param <T> type data
     */
    public <T> void handleError(Throwable e, ValueCallback<T> callback) {
        try {
            if (e instanceof GeneralException) {
                // A positive error code is passed on by itself; zero or below falls back to the
                // detail code together with the exception message.
                if (((GeneralException) e).getErrorCode() > 0) {
                    callback.onProfile(new LocalizedApiError(((GeneralException) e).getErrorCode()));
                } else {
                    callback.onProfile(new LocalizedApiError(((GeneralException) e).getDetailCode(), e.getMessage()));
                }
            } else if (e instanceof IOException) {
                // IOException, which covers network failures, maps to the network_not_available
                // string.
                callback.onProfile(new LocalizedApiError(defaultErrorCode, R.string.network_not_available));
            } else if (e instanceof JsonSyntaxException || e instanceof IllegalStateException) {
                callback.onProfile(new LocalizedApiError(defaultErrorCode, e.getMessage()));
            } else {
                callback.onProfile(new LocalizedApiError(defaultErrorCode, e.getMessage()));
            }
        } catch (Exception ex) {
            // Catches anything thrown while building the error or inside onProfile, and reports it
            // once more with -2.
            callback.onProfile(new LocalizedApiError(defaultErrorCode, ex.getMessage()));
        }
    }

}
