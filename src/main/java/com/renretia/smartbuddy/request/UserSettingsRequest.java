/*
 * Fetches the count of unseen feed items as a FeedBadge using the stored token; initApi calls
 * execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.user.feed.FeedBadge;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class UserSettingsRequest extends BaseApiRequest<retrofit2.Response<FeedBadge>> {
    private Context requestContext;

    public UserSettingsRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<FeedBadge>> createObservable() {
        // Read when the call is built, so the token stored at that moment is used.
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getUnseenFeedCount(xToken);
    }

    public UserSettingsRequest initApi(){
        execute();
        return this;
    }

    public UserSettingsRequest withCallback(ResultCallback<FeedBadge> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
