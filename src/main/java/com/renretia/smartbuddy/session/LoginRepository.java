/*
 * Sends the user's password, with the stored token, to the account-deletion verification endpoint
 * and reports the answer through a ValueCallback. The API client is made in init, which the
 * constructor runs, and set to null in release. The request runs on the io scheduler and answers
 * on the main thread, and its subscription joins the inherited disposables.
 */
package com.renretia.smartbuddy.session;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.model.user.account.VerifyDeleteRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class LoginRepository extends BasePresenterImpl{

    private SmartBuddyApi2 api;
    /**
     * Used only to reach PrefsStore for the token at call time, so a token saved after
     * construction is still picked up.
     */
    private final Context context;


    public LoginRepository(Context context) {
        this.context = context;
        init();
    }

    @Override
    public void init() {
        super.init();
        api = ApiClientFactory.createService(SmartBuddyApi2.class);

    }

    @Override
    public void release() {
        super.release();
        api = null;
    }


    /**
     * The token is read on each call rather than cached. The response and any failure go to the
     * inherited handleResponse and handleError, along with the given callback.
     */
    public void login(String password, final ValueCallback<UserResponse> callback) {

        String xToken = PrefsStore.getInstance(context).getXToken();
        VerifyDeleteRequest verifyDeleteRequest = new VerifyDeleteRequest(password);
        api.verifyAccountDeletion(xToken, verifyDeleteRequest)

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<UserResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<UserResponse> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e, callback);
                    }
                });
    }

}
