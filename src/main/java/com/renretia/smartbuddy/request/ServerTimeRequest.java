/*
 * Extends the session through extendPassword with the stored token and yields a SessionToken;
 * initApi calls execute, and withCallback sets the result callback.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class ServerTimeRequest extends BaseApiRequest<retrofit2.Response<SessionToken>>{

    private Context requestContext;

    public ServerTimeRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<SessionToken>> createObservable() {
        // The token is read when the call is built, so the value stored at that moment is the one
        // used.
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().extendPassword(xToken);
    }

    /**
     * Takes no input; it only calls execute.
     */
    public ServerTimeRequest initApi(){
        execute();

        return this;
    }

    public ServerTimeRequest withCallback(ResultCallback<SessionToken> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
