package com.renretia.smartbuddy.ui.account;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;
import com.renretia.smartbuddy.model.EmptyModel;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.account.DeleteAccountResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

/**
 * Sends the account-deletion requests (deleteAccount and resendDeleteCode) with the stored X
 * token; results come back on the main thread through SessionLoaderCallbacks.Callback.
 */
public class SessionLoader extends BasePresenterImpl {

    private SmartBuddyApi2 api;
    /**
     * Used only to read the stored token.
     */
    private final Context context;

    /**
     * init runs here, so the API client is ready as soon as the object exists.
     */
    public SessionLoader(Context context) {
        this.context = context;
        init();
    }

    @Override
    public void init() {
        super.init();
        api = ApiClientFactory.createService(SmartBuddyApi2.class);
    }

    /**
     * Cancels requests still in flight; after release load does nothing.
     */
    @Override
    public void release() {
        super.release();
        // A null api is what load checks to tell a released loader.
        api = null;
    }

    /**
     * deleteRequest true starts the deletion (the server emails the first code) and reports
     * through onSuccess(response); false asks for the code again and reports through
     * onSuccess(response, 0).
     */
    public void load(final SessionLoaderCallbacks.Callback callback, final boolean deleteRequest) {
        if (api == null) {
            // Released: no request is sent and no callback runs.
            return;
        }

        // Read on every call, so a token stored after construction is used.
        String xToken = PrefsStore.getInstance(context).getXToken();
        Observable<Response<DeleteAccountResponse>> request;
        if (deleteRequest) {
            // Both requests send an empty body; the token is the only input.
            request = api.deleteAccount(xToken, new EmptyModel());
        } else {
            request = api.resendDeleteCode(xToken, new EmptyModel());
        }

        // One handler for both requests; deleteRequest picks which onSuccess the caller gets.
        final ValueCallback<DeleteAccountResponse> resultCallback = new ValueCallback<DeleteAccountResponse>() {
            @Override
            public void onResult(DeleteAccountResponse value) {
                if (deleteRequest) {
                    callback.onSuccess(value);
                } else {
                    callback.onSuccess(value, 0);
                }
            }

            @Override
            public void onProfile(LocalizedApiError message) {
                // onProfile is the error path of ValueCallback here; it goes on to
                // callback.onError.
                callback.onError(message);
            }
        };

        // Network on an io thread; results on the main thread so callers can touch views.
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<DeleteAccountResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so release can cancel a request that is still in flight.
                        if (disposables != null) {
                            disposables.add(d);
                        }
                    }

                    @Override
                    public void onNext(Response<DeleteAccountResponse> response) {
                        // With a Response type, HTTP error replies also arrive here;
                        // handleResponse sorts them from successes.
                        handleResponse(response, resultCallback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport failures, such as no connection or a timeout, arrive here.
                        handleError(e, resultCallback);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
