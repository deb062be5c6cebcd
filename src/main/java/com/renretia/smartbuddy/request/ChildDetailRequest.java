/*
 * Fetches one child's profile. The caller registers a result callback, then setChildId stores the
 * id and calls execute, and createObservable builds the profile call from the stored token and
 * that id.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class ChildDetailRequest extends BaseApiRequest<retrofit2.Response<Child>> {

    private Context requestContext;
    private int childId;

    public ChildDetailRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<Child>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getChildProfile(xToken, childId);
    }

    /**
     * Each call stores the id and calls execute at once, so every call starts execute again;
     * createObservable reads childId, so the assignment has to come before execute.
     */
    public ChildDetailRequest setChildId(int childId){
        this.childId = childId;
        execute();

        return this;
    }

    public ChildDetailRequest withCallback(ResultCallback<Child> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
