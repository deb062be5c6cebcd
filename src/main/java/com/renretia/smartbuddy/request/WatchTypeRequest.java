/*
 * Loads watch settings of one type, one page at a time, through getWatchSetting; setTypeAndPage
 * stores the page and a one-entry type map and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.HashMap;

public class WatchTypeRequest extends BaseApiRequest<retrofit2.Response<WatchSetting>> {
    private Context requestContext;
    private int page;
    private HashMap<String, Object> params;

    public WatchTypeRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<WatchSetting>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getWatchSetting(xToken, page, params);
    }

    public WatchTypeRequest setTypeAndPage(String type, int page){
        this.page = page;

        // A fresh map is made on each call, so a type from an earlier call never carries over;
        // "type" is its only key.
        params = new HashMap<>();
        params.put("type", type);

        execute();

        return this;
    }

    public WatchTypeRequest withCallback(ResultCallback<WatchSetting> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
