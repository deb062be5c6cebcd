/*
 * Runs one Retrofit call on an io thread and turns its outcome into an ApiResult, handed to a
 * ResultCallback on the main thread. A subclass supplies the request in createObservable and calls
 * execute, which rebuilds api just before calling createObservable, so the subclass can use that
 * field. Each emitted Response is sorted into success, a header-declared error or an HTTP error,
 * while a thrown error becomes a connectivity message. setCallback has to come before results
 * arrive, because results posted with no callback are dropped.
 */
package com.renretia.smartbuddy.service;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public abstract class BaseApiRequest<ResultType> {
    protected SmartBuddyApi api;
    protected Context context;
    /**
     * execute adds each subscription here, so a subclass can dispose of them together.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    protected Map<String, Object> params = new HashMap<>();
    private ResultCallback callback;
    private boolean enabled = true;

    public BaseApiRequest(Context context) {
        this.context = context;
    }

    protected SmartBuddyApi getApi() {
        return api;
    }

    protected abstract Observable<ResultType> createObservable();

    private void handleResponse(Response<ResultType> response) {
        // A 200 can still carry an error: ApiError.fromResponse reads it from the headers, and
        // only a null result or error code 0 counts as success. Any other status, say 503, is
        // reported with 503 as the code and the status formatted into the
        // service_temporarily_unavailable text.
        if (response.code() == 200) {
            ApiError apiError = ApiError.fromResponse(response.headers());
            if (apiError != null && apiError.getErrorCode() != 0) {
                String errorMessage = apiError.getErrorMessage();
                postErrorResult(apiError.getErrorCode(), errorMessage);
            } else {
                postSuccess(response.body());
            }
        } else {
            postErrorResult(response.code(), context.getResources().getString(R.string.service_temporarily_unavailable, response.code()));
        }
    }

    private void handleError(Throwable t) {
        String errMsg = t.getMessage();
        // Being offline takes precedence over the exception type. SocketTimeoutException is itself
        // an IOException, so it must be tested before the IOException branch or it would get the
        // connection error text; other throwables keep their own message.
        if (!CommonUtils.isNetworkAvailable(context)) {
            errMsg = context.getResources().getString(R.string.connection_error);
        } else {
            if (t instanceof SocketTimeoutException) {
                errMsg = context.getResources().getString(R.string.network_not_available);
            } else if (t instanceof ConnectException || t instanceof UnknownHostException || t instanceof IOException) {
                errMsg = context.getResources().getString(R.string.connection_error);
            }
        }
        if (callback != null) {
            ApiResult result = new ApiResult();
            // Code 0 marks a failure that never produced a response, unlike the header error code
            // or HTTP status that handleResponse passes.
            result.setCode(0);
            result.setMessage(errMsg);
            callback.onResult(result);
        }
    }

    private void postErrorResult(int code, String errorMessage) {
        if (callback != null) {
            ApiResult result = new ApiResult();
            result.setCode(code);
            result.setMessage(errorMessage);
            callback.onResult(result);
        }
    }

    private void postSuccess(ResultType value) {
        if (callback != null) {
            ApiResult result = new ApiResult();
            result.setValue(value);
            callback.onResult(result);
        }
    }

    protected void execute() {
        initApi();
        disposables.add(
                createObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        // the emitted items are retrofit responses wrapping ResultType
                        .subscribe((Consumer<? super ResultType>) new Consumer<Response<ResultType>>() {
                            @Override
                            public void accept(Response<ResultType> response) {
                                handleResponse(response);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * A new service is created on every execute. If the factory throws, the exception is dropped
     * and api keeps its previous value, which is null before the first successful call.
     */
    private void initApi() {
        try {
            api = ApiClientFactory.createService(SmartBuddyApi.class);
        } catch (Exception ex) {
            // ignore exception
        }
    }
}
