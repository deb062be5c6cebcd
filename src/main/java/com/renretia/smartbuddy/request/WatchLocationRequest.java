/*
 * Uploads a single location point for a watch through syncWatchData. Each setLocation overload
 * packs its arguments into a WearableDevice, wraps it in a SyncBatch with an empty list and the
 * number 1, and calls execute. Unlike the sibling requests, it defines no withCallback.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.SyncBatch;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.WearableDevice;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.ArrayList;

public class WatchLocationRequest extends BaseApiRequest<retrofit2.Response<SyncStatus>> {

    private Context requestContext;
    private int watchId;
    private SyncBatch body;

    public WatchLocationRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<SyncStatus>> createObservable() {

        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().syncWatchData(xToken, watchId, body);
    }

    /**
     * Also takes accuracy; the WearableDevice constructor takes type before deviceId, the reverse
     * of this method's parameter order.
     */
    public WatchLocationRequest setLocation(int watchId, String deviceId, String type, String latitude, String longitude, long timestamp, int accuracy){

        this.watchId = watchId;

        WearableDevice wearableDevice = new WearableDevice(type, deviceId, timestamp, latitude, longitude, accuracy);
        // Each call replaces any earlier batch; the empty list and the 1 are always the same.
        body = new SyncBatch(wearableDevice, new ArrayList<>(), 1);
        execute();

        return this;
    }

    /**
     * Same as the other overload but without accuracy, so it uses the five-argument WearableDevice
     * constructor.
     */
    public WatchLocationRequest setLocation(int watchId, String deviceId, String type, String latitude, String longitude, long timestamp){

        this.watchId = watchId;

        WearableDevice wearableDevice = new WearableDevice(type, deviceId, timestamp, latitude, longitude);
        body = new SyncBatch(wearableDevice, new ArrayList<>(), 1);
        execute();

        return this;
    }
}
