/*
 * Uploads a batch of heart-rate readings for one watch through syncHeartRateData and yields a
 * SyncStatus; setWatchBody stores the watch id and body and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSync;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class WatchUpdateRequest extends BaseApiRequest<retrofit2.Response<SyncStatus>> {

    private Context requestContext;
    private int watchId;
    private HeartRateSync body;

    public WatchUpdateRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<SyncStatus>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().syncHeartRateData(xToken, watchId, body);
    }

    /**
     * Both values are assigned before execute, because createObservable reads them; each call
     * replaces the previous body and starts execute again.
     */
    public WatchUpdateRequest setWatchBody(int watchId, HeartRateSync body){
        this.watchId = watchId;
        this.body = body;
        execute();

        return this;
    }

    public WatchUpdateRequest withCallback(ResultCallback<SyncStatus> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
