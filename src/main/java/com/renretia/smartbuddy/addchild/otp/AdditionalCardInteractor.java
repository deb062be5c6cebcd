/*
 * Runs the card add and remove network calls for the card presenter, on top of the child-info
 * presenter it extends. init builds two API services and release sets them to null, so a call made
 * after release has no service to use. addCard hands off to the inherited submitChildInfo.
 * removeCard calls the unlink endpoint itself and routes the result through the inherited response
 * and error handlers to the given callback.
 */
package com.renretia.smartbuddy.addchild.otp;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childadding.additionalinfo.AddChildInfoPresenter;

import io.reactivex.Observer;

import java.util.ArrayList;

import retrofit2.Response;

public class AdditionalCardInteractor extends AddChildInfoPresenter {

    private SmartBuddyApi2 cardService;
    private SmartBuddyApi linkService;

    /**
     * init runs in the constructor, so the services exist as soon as the object is built.
     */
    public AdditionalCardInteractor() {
        super();
        init();
    }

    @Override
    public void init() {
        // The parent's init runs before the services are created.
        super.init();

        cardService = ApiClientFactory.createService(SmartBuddyApi2.class);
        linkService = ApiClientFactory.createService(SmartBuddyApi.class);
    }

    @Override
    public void release() {
        super.release();

        cardService = null;
        linkService = null;
    }

    public void addCard(String token, ActivateRequest activateRequest, String childId,
                        AdditionalChildInfoRequest request, ArrayList<char[]> cardNoChars,
                        final ValueCallback<AdditionalChildInfoResponse> callback) {

        submitChildInfo(cardService, token, activateRequest, childId, request,
                cardNoChars, null, callback);
    }

    public void removeCard(String token, String childId, AdditionalChildInfoRequest request,
                           final ValueCallback<AdditionalChildInfoResponse> callback) {
        // The request runs on the IO scheduler and results arrive on the Android main thread. The
        // subscription goes into the inherited disposables.
        cardService.unlinkChildCard(token, childId, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<AdditionalChildInfoResponse>>() {
                    @Override
                    public void onComplete() {}

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable bd) {
                        disposables.add(bd);
                    }

                    @Override
                    public void onNext(Response<AdditionalChildInfoResponse> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        handleError(throwable, callback);
                    }
                });
    }
}
