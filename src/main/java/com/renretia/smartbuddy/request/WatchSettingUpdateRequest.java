/*
 * Asks for heart-rate files of one watch by sending an UploadFileList through
 * requestHeartRateUpload and yields an UploadFileResponse; setWatchSetting stores the id and list
 * and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.watch.health.UploadFileList;
import com.renretia.smartbuddy.model.child.watch.health.UploadFileResponse;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class WatchSettingUpdateRequest extends BaseApiRequest<retrofit2.Response<UploadFileResponse>> {

    private Context requestContext;
    private int watchId;
    private UploadFileList setting;

    public WatchSettingUpdateRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<UploadFileResponse>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().requestHeartRateUpload(xToken, watchId, setting);
    }

    /**
     * Both values are set before execute, because createObservable reads them; the list is kept by
     * reference, and a null list is passed on as null.
     */
    public WatchSettingUpdateRequest setWatchSetting(int watchId, UploadFileList setting){
        this.watchId = watchId;
        this.setting = setting;
        execute();
        return this;
    }

    public WatchSettingUpdateRequest withCallback(ResultCallback<UploadFileResponse> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
