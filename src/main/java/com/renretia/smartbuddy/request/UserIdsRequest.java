/*
 * Marks feed items as seen by id and picks one of two calls by the encrypted flag. When the flag
 * is true, the ids are wrapped in ExcludedIds for markAllFeedSeen; when false, they go under an
 * "ids" key for markFeedSeen. setIds stores the list and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.user.feed.ExcludedIds;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

public class UserIdsRequest extends BaseApiRequest<retrofit2.Response<Object>> {
    /**
     * Package-private and false by default; createObservable reads it, so set it before setIds,
     * which calls execute.
     */
    boolean encrypted = false;
    private List<Integer> ids;

    public UserIdsRequest(Context context){
        super(context);
    }

    public void setEncrypted(boolean encrypted){
        this.encrypted = encrypted;
    }

    @Override
    protected Observable<retrofit2.Response<Object>> createObservable() {
        String xToken = PrefsStore.getInstance(context).getXToken();
        if(encrypted){
            return getApi().markAllFeedSeen(xToken, new ExcludedIds(ids));
        }else {
            // The list goes into the map as it is; a null list is stored as a null value.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("ids", ids);
            return getApi().markFeedSeen(xToken, hashMap);
        }
    }

    public UserIdsRequest setIds(List<Integer> ids){
        this.ids = ids;
        execute();
        return this;
    }

    public UserIdsRequest withCallback(ResultCallback<Object> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
