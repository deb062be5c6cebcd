/*
 * Sends an email change request to the API and reports the result to an EmailRequestCallback.
 * init, which the constructor runs, calls the base init and creates the SmartBuddyApi2 service.
 * Each request reads the stored X-Token, runs on the io scheduler, delivers on the main thread and
 * adds its Disposable to the inherited disposables.
 */
package com.renretia.smartbuddy.userinfo;

import android.content.Context;

import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;
import com.renretia.smartbuddy.model.user.ChangeEmailRequest;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class UserInfoRepository extends BasePresenterImpl {
    private SmartBuddyApi2 apiService;
    private final Context context;

    public UserInfoRepository(Context context) {
        this.context = context;
        init();
    }

    public void requestUserInfo(String email, final EmailRequestCallback callback) {

        String xToken = PrefsStore.getInstance(context)
                .getXToken();

        ChangeEmailRequest request = new ChangeEmailRequest(email);

        //noinspection Convert2Diamond
        apiService.setEmail(xToken, request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response<UserResponse>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Collected in the inherited disposables, the handle through which this request
                // can be cancelled.
                disposables.add(disposable);
            }

            @Override
            public void onNext(Response<UserResponse> userResponseResponse) {
                // Because the call yields a Response, HTTP error statuses also arrive here, so the
                // callback must check the response. onError receives only failures such as network
                // errors.
                callback.onSuccess(userResponseResponse);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void init() {
        // The base init runs first, then a new service replaces any earlier one.
        super.init();
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
    }
}
