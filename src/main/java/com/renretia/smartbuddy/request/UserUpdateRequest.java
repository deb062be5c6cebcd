/*
 * Sends a LoginRequest to updateDevice and yields a CheckPasswordResponse; setUpdate stores the
 * body and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class UserUpdateRequest extends BaseApiRequest<retrofit2.Response<CheckPasswordResponse>> {

    private Context requestContext;
    private LoginRequest update;

    public UserUpdateRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<CheckPasswordResponse>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        // Sets login type 1 on the caller's own object, so the change is visible to anything else
        // holding it; a null update skips this step and is passed on as null.
        if(update!=null){
            update.setLoginType(1);
        }
        return getApi().updateDevice(xToken,update);
    }

    /**
     * The body is set before execute, because createObservable reads it and changes it.
     */
    public UserUpdateRequest setUpdate(LoginRequest update){
        this.update = update;
        execute();
        return this;
    }

    public UserUpdateRequest withCallback(ResultCallback<CheckPasswordResponse> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
