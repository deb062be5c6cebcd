/*
 * Wraps two service interfaces built by ApiClientFactory and turns each child operation into an
 * RxJava request that runs on the io scheduler and reports on the Android main thread. Every
 * subscription adds its Disposable to the inherited disposables container. It then hands each
 * response or failure, together with the caller's callback, to the inherited handleResponse and
 * handleError. Two operations chain requests: loadChild with ChildInfoCallback fetches the school
 * list and then the profile, and registerChild updates the profile and then reloads it. Both check
 * the first response before moving on.
 */
package com.renretia.smartbuddy.addchild.child;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildProfile;
import com.renretia.smartbuddy.model.EmptyModel;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.SuccessResponse;
import com.renretia.smartbuddy.model.user.AccountRequest;
import com.renretia.smartbuddy.model.user.NotificationToggleRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.addchild.child.ChildContract.ChildInfoCallback;
import com.renretia.smartbuddy.addchild.child.ChildContract.ChildSelectCallback;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

public class ChildRepository extends BasePresenterImpl {

    private SmartBuddyApi childInfoService;

    private SmartBuddyApi2 childService;

    /**
     * Runs init at construction, so the services are ready without a separate call.
     */
    public ChildRepository() {
        init();
    }

    /**
     * super.init() runs first, then both services are created. The request methods dereference
     * both fields, so this must run again after release before any further use.
     */
    @Override
    public void init() {
        super.init();
        childService = ApiClientFactory.createService(SmartBuddyApi2.class);
        childInfoService = ApiClientFactory.createService(SmartBuddyApi.class);
    }


    /**
     * Chosen when the callback's static type is ChildInfoCallback. The school list goes to
     * onInfoResponse, then the child goes through handleResponse. A failure at either step ends in
     * handleError, and the profile is not requested if the school list step fails.
     */
    public void loadChild(String xAccessToken, final int alertId, final ChildInfoCallback callback) {

        // Only the final Response<Child> reaches onNext; exceptions thrown inside the flatMap
        // function arrive in onError.
        Observer<Response<Child>> registerObserver = new Observer<Response<Child>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Response<Child> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onError(Throwable e) {
                handleError(e, callback);
            }

            @Override
            public void onComplete() {

            }
        };

        // Report the school list first, then load the child profile
        childService.getSchoolList(xAccessToken).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<Response<SchoolsResponse>, Observable<? extends Response<Child>>>() {
            @Override
            public Observable<? extends Response<Child>> apply(Response<SchoolsResponse> responseL) throws Exception {
                if (responseL.isSuccessful()) {
                    // A successful HTTP status is not enough, because the result also carries an
                    // error code read from the headers. For example, status 200 with code 0
                    // continues to the profile request. Status 200 with a nonzero code becomes a
                    // GeneralException with that code and message. Headers that yield no ApiError
                    // become a plain Exception.
                    ApiError error = ApiError.fromResponse(responseL.headers());

                    if (error == null) {
                        throw new Exception("Cannot parse response");
                    }

                    if (error.getErrorCode() != 0) {
                        throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                    } else {
                        SchoolsResponse responseBody = responseL.body();
                        // Runs before the profile request is made, and passes the body on without
                        // a null check.
                        callback.onInfoResponse(responseBody);

                        // The inner request gets its own subscribeOn(io), since this function runs
                        // on the main thread.
                        return childInfoService.getChildProfile(xAccessToken, alertId).subscribeOn(Schedulers.io());
                    }
                } else {
                    // An HTTP failure, for example status 401, becomes GeneralException(401,
                    // message) and skips the profile request.
                    throw new GeneralException(responseL.code(), responseL.message());
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(registerObserver);
    }

    /**
     * Chosen when the callback's static type is plain ValueCallback<Child>; it fetches only the
     * profile for alertId.
     */
    public void loadChild(String xAccessToken, final int alertId, final ValueCallback<Child> callback) {

        Observer<Response<Child>> registerObserver = new Observer<Response<Child>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Response<Child> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onError(Throwable e) {
                handleError(e, callback);
            }

            @Override
            public void onComplete() {

            }
        };

        childInfoService.getChildProfile(xAccessToken, alertId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(registerObserver);
    }

    /**
     * Accepts only ChildSelectCallback, whose onNoChildSelected marks the point where the update
     * has been accepted and the reload is starting.
     */
    public void registerChild(String xAccessToken, final int alertId, ChildProfile putChild, final ChildSelectCallback callback) {

        Observer<Response<Child>> registerObserver = new Observer<Response<Child>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Response<Child> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onError(Throwable e) {
                handleError(e, callback);
            }

            @Override
            public void onComplete() {

            }
        };

        // Update the profile, then reload the child
        childInfoService.updateChildProfile(alertId, xAccessToken, putChild).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<Response<SyncRecord>, Observable<Response<Child>>>() {
            @Override
            public Observable<Response<Child>> apply(Response<SyncRecord> responseL) throws Exception {
                if (responseL.isSuccessful()) {
                    ApiError error = ApiError.fromResponse(responseL.headers());

                    if (error == null) {
                        throw new Exception("Cannot parse response");
                    }

                    if (error.getErrorCode() != 0) {
                        throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                    } else {
                        SyncRecord record = responseL.body();

                        if (record == null) {
                            throw new Exception("Cannot parse response");
                        }

                        // Runs on the main thread before the reload request subscribes. A failure
                        // of the reload after this point still ends in handleError.
                        callback.onNoChildSelected();
                        return childInfoService.getChildProfile(xAccessToken, alertId).subscribeOn(Schedulers.io());
                    }
                } else {
                    throw new GeneralException(responseL.code(), responseL.message());
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(registerObserver);
    }

    /**
     * Sends postChild through allowChildPayment (the disable-account switch) and passes the
     * returned SyncRecord to the callback.
     */
    public void updateChild(String xAccessToken, final int alertId, AccountRequest postChild, final ValueCallback<SyncRecord> callback) {
        // Unlike the two chained methods, this class makes no status or header check here; the raw
        // Response goes straight to handleResponse.
        childInfoService.allowChildPayment(xAccessToken, alertId, postChild).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SyncRecord>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SyncRecord> response) {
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


    /**
     * Takes the same AccountRequest type as updateChild, but issues setAutoTransfer instead of
     * allowChildPayment.
     */
    public void editChild(String xAccessToken, final int alertId, AccountRequest postChild, final ValueCallback<SyncRecord> callback) {
        childInfoService.setAutoTransfer(xAccessToken, alertId, postChild).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SyncRecord>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SyncRecord> response) {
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

    /**
     * The service call takes a model argument, so a new EmptyModel is built for each call.
     */
    public void removeChild(String xAccessToken, final int alertId, final ValueCallback<SuccessResponse> callback) {

        EmptyModel model = new EmptyModel();
        childInfoService.deleteChildProfile(xAccessToken, alertId, model).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SuccessResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SuccessResponse> response) {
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

    /**
     * Passes the caller's NotificationToggleRequest through unchanged and reports a
     * SuccessResponse.
     */
    public void toggleChildNotification(String xAccessToken, final int alertId, NotificationToggleRequest model, final ValueCallback<SuccessResponse> callback) {

        childInfoService.toggleChildNotification(xAccessToken, alertId, model).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<SuccessResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SuccessResponse> response) {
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


    /**
     * After release both service fields are null, so init() must run again before any request
     * method is called.
     */
    @Override
    public void release() {
        super.release();
        childInfoService = null;
        childService = null;
    }
}
