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
import io.reactivex.i;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

/**
 * Sends an email change request with the stored token and hands the outcome to an
 * EmailRequestCallback.
 */
public class UserInfoRepository extends BasePresenterImpl {
    private SmartBuddyApi2 apiService;
    private final Context context;

    /**
     * init runs in the constructor, so apiService exists before any request is made.
     */
    public UserInfoRepository(Context context) {
        this.context = context;
        init();
    }

    public void requestUserInfo(String email, final EmailRequestCallback callback) {

        String xToken = PrefsStore.getInstance(context)
                .getXToken();

        ChangeEmailRequest request = new ChangeEmailRequest(email);

        //noinspection Convert2Diamond
        apiService.setEmail(xToken, request).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).a(new i<Response<UserResponse>>() {
            @Override
            public void a(Disposable disposable) {
                disposables.a(disposable);
            }

            @Override
            public void a(Response<UserResponse> userResponseResponse) {
                // Any Response arrives here, including non-2xx statuses, so callers must check the
                // status. Only thrown errors reach onError.
                callback.onSuccess(userResponseResponse);
            }

            @Override
            public void a(Throwable e) {
                callback.onError(e);
            }

            @Override
            public void a() {

            }
        });
    }

    @Override
    public void init() {
        super.init();
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
    }
}
