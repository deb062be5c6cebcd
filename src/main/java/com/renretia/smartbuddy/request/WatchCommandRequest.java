/*
 * Sends a named action with a payload to one watch through updateWatchSetting. setCommand turns
 * the payload into a JSON string, wraps it with the action in a WatchSetting, and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class WatchCommandRequest extends BaseApiRequest<retrofit2.Response<Object>> {

    private Context requestContext;
    private int watchId;
    private WatchSetting command;

    public WatchCommandRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<Object>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().updateWatchSetting(xToken, watchId, command);
    }

    public WatchCommandRequest setCommand(String action, Object payload, int watchId){
        this.watchId = watchId;
        // The payload reaches the call as a JSON string; for example, a map with key volume and
        // value 3 becomes {"volume":3}. A new Gson is built on each call.
        command = new WatchSetting(action, new com.google.gson.Gson().toJson(payload));
        execute();

        return this;
    }

    public WatchCommandRequest withCallback(ResultCallback<Object> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
