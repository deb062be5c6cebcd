/*
 * Requests a token extension with the stored token and routes the answer to a single ValueCallback
 * through the ResponseHandler methods. The call runs on the io scheduler and reports on the
 * Android main thread. Its subscription is kept in a CompositeDisposable so that release can
 * cancel it. After release, the fields load needs are null, so a later load returns without doing
 * anything.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

/**
 * This is a presenter to request the server time
 */
public class ServerTimePresenter extends ResponseHandler {

    private SmartBuddyApi2 service;
    private Context context;
    /**
     * Holds the subscription of the running call; release sets it to null.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private ValueCallback<SessionToken> callback;

    public ServerTimePresenter(Context context, ValueCallback<SessionToken> callback) {
        this.context = context;
        this.callback = callback;
        this.service = ApiClientFactory.createService(SmartBuddyApi2.class);
    }

    /**
     * Clears and then disposes, so the composite accepts no further subscriptions; nulling
     * callback and service is what turns load into a no-op afterwards.
     */
    public void release() {
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
        }
        disposables = null;
        callback = null;
        service = null;
    }

    /**
     * Load the data
     */
    public void load() {
        if(service==null||context==null||callback==null){
            return;
        }

        // Drops any earlier call still in flight, so only the latest load reports back.
        if (disposables != null) {
            disposables.clear();
        }
        service.extendToken(PrefsStore.getInstance(context).getXToken())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<SessionToken>>() {
                    @Override
                    public void onComplete() {}

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // Skips tracking if release has already nulled the composite.
                        if (disposables != null) {
                            disposables.add(d);
                        }
                    }

                    @Override
                    public void onNext(retrofit2.Response<SessionToken> response) {
                        // retrieve the result
                        handleResponse(response, callback);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // handle error / exception
                        handleError(e, callback);
                    }
                })
        ;
    }
}
