/*
 * Connects an EmailView to UserInfoRepository. fetchUserInfo sends the given email through the
 * repository and relays the response or error to the view unchanged. The repository is created in
 * the constructor and replaced after cancelRequests, so later calls use the new instance.
 */
package com.renretia.smartbuddy.userinfo;

import android.content.Context;

import com.renretia.smartbuddy.model.user.UserResponse;

import retrofit2.Response;

public class EmailPresenter {

    private UserInfoRepository repository;

    private final Context context;
    private final EmailContract.EmailView listener;

    public EmailPresenter(Context context, EmailContract.EmailView listener){
        this.context = context;
        this.listener = listener;
        createRepository();
    }

    /**
     * Sends the email as a change-email request; the repository delivers the result on the main
     * thread.
     */
    public void fetchUserInfo(String email){
        repository.requestUserInfo(email, new EmailRequestCallback() {
            @Override
            public void onSuccess(Response<UserResponse> userResponseResponse) {
                listener.onSuccess(userResponseResponse);
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }
        });
    }

    public void createRepository() {
        repository = new UserInfoRepository(context);
    }

    /**
     * Re-runs the repository's init, which rebuilds its API service.
     */
    public void start() {
        repository.init();
    }

    /**
     * Drops the requests in flight; a fresh repository serves any later request.
     */
    public void cancelRequests() {
        repository.release();
        createRepository();
    }


}
