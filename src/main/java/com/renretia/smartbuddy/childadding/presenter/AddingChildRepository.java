/*
 * Sends the requests for adding a child: OTP verification, child info and additional info. Each
 * reply is delivered on the Android main thread, and each subscription is added to the inherited
 * disposables container. The OTP request and the final submit rely on inherited helpers. The
 * child-info request checks its reply here so it can split out error code 5005.
 */
package com.renretia.smartbuddy.childadding.presenter;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.OtpSession;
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

public class AddingChildRepository extends AddChildInfoPresenter {
    private SmartBuddyApi2 otpService;
    private SmartBuddyApi childInfoService;
    public AddingChildRepository() {
        init();
    }

    @Override
    public void init() {
        super.init();

        otpService = ApiClientFactory.createService(SmartBuddyApi2.class);
        childInfoService = ApiClientFactory.createService(SmartBuddyApi.class);
    }

    public void requestChildOtp(String token, String refCode, OtpSession otpSession, final ValueCallback<ChildOTPResponse> callback) {
        // Work runs on the io scheduler and results arrive on the main thread, so callbacks may
        // touch the view directly.
        otpService.verifyChildOtp(token, refCode, otpSession)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ChildOTPResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        AddingChildRepository.this.disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ChildOTPResponse> response) {
                        // The inherited handleResponse decides whether the reply becomes onResult
                        // or onProfile.
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e, callback);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void requestChildInfo(String token, String refCode, OtpSession otpSession, final AddingChildContract.ChildInfoCallback callback) {
        // The resendChildOtp endpoint answers with a ChildInformationResponse, which is handled by
        // hand below.
        otpService.resendChildOtp(token, refCode, otpSession)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ChildInformationResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        AddingChildRepository.this.disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ChildInformationResponse> response) {
                        if (response != null){
                            if (response.code() == 200){
                                // a successful HTTP response can still carry an API error code
                                ApiError error = ApiError.fromResponse(response.headers());
                                if (error != null){
                                    if (error.getErrorCode() == 0){
                                        // The body is passed on as it is, even if null.
                                        ChildInformationResponse childInformationResponse = response.body();
                                        if (callback != null){
                                            callback.onResult(childInformationResponse);
                                        }
                                    }else {
                                        if (error.getErrorCode() == 5005) {
                                            if (callback != null){
                                                callback.showInfoError(error.getErrorCode(), error.getErrorMessage());
                                            }
                                        }else {
                                            if (callback != null){
                                                callback.onProfile(new LocalizedApiError(error.getErrorCode(), error.getErrorMessage()));
                                            }
                                        }
                                    }
                                }
                            }else {
                                if (callback != null){
                                    // A non-200 status becomes the error code itself; for example,
                                    // a 401 reply yields onProfile with a LocalizedApiError built
                                    // from 401.
                                    callback.onProfile(new LocalizedApiError(response.code()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parsing failures go to the inherited handleError, which sees
                        // the callback only as a ValueCallback.
                        handleError(e, callback);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void addAdditionalChildInfo(String token, ActivateRequest activateRequest, String refCode, AdditionalChildInfoRequest infoRequest, ArrayList<char[]> mm, char[] password, final ValueCallback<AdditionalChildInfoResponse> callback) {
        // The inherited submitChildInfo does the work, using the OTP service and this repository's
        // subscription handling.
        submitChildInfo(otpService, token, activateRequest, refCode, infoRequest, mm, password, callback);
    }

    @Override
    public void release() {
        // The base release runs first, and then the services are nulled, so no request method may
        // be called afterwards.
        super.release();
        otpService = null;
        childInfoService = null;
    }
}
