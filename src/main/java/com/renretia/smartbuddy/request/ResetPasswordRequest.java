/*
 * Changes the account password using a verify token. setCredentials stores both values and calls
 * execute, and createObservable sends them as a two-key map along with the stored token.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.ResponseBody;

public class ResetPasswordRequest extends BaseApiRequest<retrofit2.Response<ResponseBody>> {

    private Context requestContext;
    private String newPassword;
    private String verifyToken;

    public ResetPasswordRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<ResponseBody>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();

        // The two keys match the field names; a null password or token is still put, since HashMap
        // accepts null values.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("newPassword", newPassword);
        hashMap.put("verifyToken", verifyToken);

        return getApi().forceChangePassword(xToken, hashMap);
    }

    /**
     * Stores both strings and calls execute at once, so each call starts a new change; both must
     * be set before execute because createObservable reads them.
     */
    public ResetPasswordRequest setCredentials(String newPassword, String verifyToken){
        this.newPassword = newPassword;
        this.verifyToken = verifyToken;
        execute();

        return this;
    }

    public ResetPasswordRequest withCallback(ResultCallback<ResponseBody> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
