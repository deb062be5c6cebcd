/*
 * Fetches the count of unseen notifications as a NotificationBadge; initApi calls execute, and
 * createObservable builds getUnseenNotificationCount from the stored token.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.user.notification.NotificationBadge;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class UserProfileRequest extends BaseApiRequest<retrofit2.Response<NotificationBadge>> {

    private Context requestContext;

    public UserProfileRequest(Context context){
        super(context);
        requestContext = context;
    }


    @Override
    protected Observable<retrofit2.Response<NotificationBadge>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getUnseenNotificationCount(xToken);
    }

    /**
     * Takes no input, so it only calls execute and returns this for chaining.
     */
    public UserProfileRequest initApi(){
        execute();

        return this;
    }

    public UserProfileRequest withCallback(ResultCallback<NotificationBadge> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
