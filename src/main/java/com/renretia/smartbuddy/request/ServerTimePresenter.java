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
     * Holds the active subscription so it can be cancelled on release or reload.
     */
    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private ValueCallback<SessionToken> callback;

    public ServerTimePresenter(Context context, ValueCallback<SessionToken> callback) {
        this.context = context;
        this.callback = callback;
        this.service = ApiClientFactory.createService(SmartBuddyApi2.class);
    }

    /**
     * After release the fields are null and load does nothing; the presenter cannot be reused.
     */
    public void release() {
        if (disposables != null) {
            disposables.b();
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
        // Skips the call once released, or if constructed with nulls.
        if(service==null||context==null||callback==null){
            return;
        }

        if (disposables != null) {
            // Clears any earlier request so only the latest response reaches the callback.
            disposables.b();
        }
        // Runs on a background thread and delivers results on the Android main thread.
        service.extendToken(PrefsStore.getInstance(context).getXToken())
                .b(io.reactivex.g.a_2.b())
                .a(io.reactivex.a.b.a_2.a())
                .a(new io.reactivex.i<retrofit2.l<SessionToken>>() {
                    @Override
                    public void a() {}

                    @Override
                    public void a(io.reactivex.b.b d) {
                        // The subscription may arrive after release, when disposables is already
                        // null.
                        if (disposables != null) {
                            disposables.a(d);
                        }
                    }

                    @Override
                    public void a(retrofit2.l<SessionToken> response) {
                        // retrieve the result
                        handleResponse(response, callback);

                    }

                    @Override
                    public void a(Throwable e) {
                        // handle error / exception
                        handleError(e, callback);
                    }
                })
        ;
    }
}
