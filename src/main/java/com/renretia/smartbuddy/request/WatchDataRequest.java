/*
 * Loads heart-rate dashboard statistics for one watch. setWatchQuery stores the watch id and query
 * map and calls execute, and createObservable passes both, with the stored token, to
 * getHeartRateDashboard.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.health.HeartRateStatsResponse;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.Map;

public class WatchDataRequest extends BaseApiRequest<retrofit2.Response<HeartRateStatsResponse>>  {
    private Context requestContext;
    private int watchId;
    private Map<String, Object> params;

    public WatchDataRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<HeartRateStatsResponse>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getHeartRateDashboard(xToken, watchId, params);
    }

    /**
     * The map is kept by reference, not copied, so changes the caller makes before
     * createObservable runs end up in the call; both values must be set before execute.
     */
    public WatchDataRequest setWatchQuery(int watchId, Map<String, Object> params){
        this.watchId = watchId;
        this.params = params;
        execute();

        return this;
    }

    public WatchDataRequest withCallback(ResultCallback<HeartRateStatsResponse> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
