/*
 * Wraps the API calls for adding a child: fetching the school list, and submitting child details,
 * optionally after encrypting the card number with a server-issued RSA key. Requests run on the io
 * scheduler and deliver on the Android main thread, and each subscription is added to the
 * inherited disposables. init creates the two API clients and release sets them to null, so calls
 * are valid only between the two.
 */
package com.renretia.smartbuddy.child.add;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class ChildInfoRepository extends BasePresenterImpl{

    /**
     * Client for the school list and public key requests.
     */
    private SmartBuddyApi2 api;

    /**
     * Client for the addChild request.
     */
    private SmartBuddyApi cardApi;

    public ChildInfoRepository() {
        init();
    }

    @Override
    public void init() {
        super.init();
        api = ApiClientFactory.createService(SmartBuddyApi2.class);
        cardApi = ApiClientFactory.createService(SmartBuddyApi.class);
    }

    @Override
    public void release() {
        super.release();
        api = null;
        cardApi = null;
    }

    /**
     * Needs api from init, so it must not be called after release. Results and failures go to the
     * inherited handleResponse and handleError.
     */
    public void getChildInfo(String xToken, final ValueCallback<SchoolsResponse> callback){

        api.getSchoolList(xToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SchoolsResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                        if (null != disposables) {
                            disposables.add(d);
                        }

                    }

                    @Override
                    public void onNext(Response<SchoolsResponse> response) {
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

    public void submitChildInfo(final String xToken, ActivateRequest activateRequest, final ChildInformationRequest requestInfo, final ChildCardInfo cardInfo, final ChildInfoContract.ResponseCallback callback){

        // Encrypts the card number with the received public key before adding the child
        Function<Response<RsaPublicKey>, Observable<Response<ChildInformationResponse>>>  responseMapper =  new Function<Response<RsaPublicKey>, Observable<Response<ChildInformationResponse>>>(){
            @Override
            public Observable<Response<ChildInformationResponse>> apply(Response<RsaPublicKey> response) throws Exception {

                // A non-200 status becomes a GeneralException with that status. A 200 whose header
                // error cannot be parsed, or whose key lacks a modulus or exponent, becomes
                // "Cannot parse response". A nonzero header code becomes a GeneralException with
                // that code and message. Each thrown error ends in observer.onError.
                if (response.code() == 200) {


                    ApiError apiError = ApiError.fromResponse(response.headers());
                    if (null == apiError) {
                        throw new Exception("Cannot parse response");
                    }
                    if (apiError.getErrorCode() != 0) {
                        throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                    }
                    //else will proceed further
                    RsaPublicKey publicKey = response.body();

                    if (null != publicKey && null != publicKey.getModulus() && null != publicKey.getExponent()) {

                        // Spaces are stripped before encryption, so "1234 5678" is encrypted as
                        // "12345678". The encrypted text replaces the display number on the
                        // caller's cardInfo. A null number is left as is, but the card is still
                        // applied.
                        String encryptedNumber = cardInfo.getDisplayNumber();
                        if (null != encryptedNumber){

                                String modulus = publicKey.getModulus();
                                String exponent = publicKey.getExponent();

                                encryptedNumber = encryptedNumber.replaceAll(" ","");

                                encryptedNumber = CommonUtils.rsaEncrypt(modulus, exponent, encryptedNumber);

                                cardInfo.setDisplayNumber(encryptedNumber);

                        }

                        // requestInfo is changed in place, so the same object sent to addChild
                        // holds the card data.
                        requestInfo.applyCardInfo(cardInfo);

                        // The addChild request is returned for flatMap to subscribe to. The mapper
                        // runs on the io thread, because observeOn is applied after flatMap.
                        return cardApi.addChild(xToken, requestInfo);

                    } else {
                        throw new Exception("Cannot parse response");
                    }


                } else {
                    throw new GeneralException(response.code());
                }

            }

        };

        // Shared by both submit paths. A 200 with header code 0 gives onResult with the body, and
        // a nonzero header code gives onError. Any other status gives onProfile with that status,
        // and stream errors go to handleError.
        Observer<Response<ChildInformationResponse>>  observer =  new Observer<Response<ChildInformationResponse>>(){

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Response<ChildInformationResponse> response) {

                if (response != null) {
                    if (response.code() == 200) {
                        ApiError apiError = ApiError.fromResponse(response.headers());
                        // If the error body cannot be parsed, the failure is passed to the error
                        // handler so the view can leave its loading state.
                        if (apiError != null) {
                            if (apiError.getErrorCode() == 0) {
                                ChildInformationResponse childInformationResponse = response.body();
                                callback.onResult(childInformationResponse);

                            } else {
                                callback.onError(apiError.getErrorCode(), apiError.getErrorMessage());
                            }
                        } else {
                            handleError(new Exception("Cannot parse response"), callback);
                        }


                    } else {
                        callback.onProfile(new LocalizedApiError(response.code()));
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                handleError(e, callback);
            }
        };



        // Both activateRequest and cardInfo are needed to fetch the key. If either is missing,
        // requestInfo is sent without card encryption.
        if (activateRequest != null && cardInfo != null) {
            api.getPublicKey(activateRequest)
                    .subscribeOn(Schedulers.io())
                    .flatMap(responseMapper)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);

        } else {
            cardApi.addChild(xToken, requestInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }
}
