/*
 * Lists the wearables tied to the signed-in account as one paged response: initApi calls execute,
 * and createObservable builds the list call from the token held in PrefsStore.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.stamp.PagedResponse;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class ChildStampRequest extends BaseApiRequest<retrofit2.Response<PagedResponse<ChildDevice>>> {
    private Context requestContext;

    public ChildStampRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<PagedResponse<ChildDevice>>> createObservable() {
        // The token is read each time the call is built rather than kept in a field, so a token
        // saved after construction is still the one used.
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getWearableList(xToken);
    }

    /**
     * Takes no input; it only calls execute and returns this, so withCallback can be chained on.
     */
    public ChildStampRequest initApi(){
        execute();

        return this;
    }

    public ChildStampRequest withCallback(ResultCallback<PagedResponse<ChildDevice>> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
