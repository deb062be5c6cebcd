/*
 * Receives the outcome of one email request from UserInfoRepository: a response or an error.
 */
package com.renretia.smartbuddy.userinfo;

import com.renretia.smartbuddy.model.user.UserResponse;

import retrofit2.Response;

public interface EmailRequestCallback {
    void onSuccess(Response<UserResponse> userResponse);
    void onError(Throwable throwable);
}
