/*
 * Declares the view callbacks that receive the outcome of the email request: either the raw
 * response or the thrown error.
 */
package com.renretia.smartbuddy.userinfo;

import com.renretia.smartbuddy.model.user.UserResponse;

import retrofit2.Response;

public interface EmailContract {
    interface EmailView {
        void onSuccess(Response<UserResponse> userResponseResponse);
        void onError(Throwable throwable);
    }

}
