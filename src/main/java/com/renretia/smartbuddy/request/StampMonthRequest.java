/*
 * Loads stamp data for one month. setMonth stores the month string and calls execute, and
 * createObservable passes it, with the stored token, to fetchStampMonthByUrl.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class StampMonthRequest extends BaseApiRequest<retrofit2.Response<StampMonthResponse>> {

    private Context requestContext;
    private String month;

    public StampMonthRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<StampMonthResponse>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().fetchStampMonthByUrl(xToken, month);
    }

    /**
     * The string goes to the call as it is, with no format check here. It must be set before
     * execute because createObservable reads it, and each call runs execute again.
     */
    public StampMonthRequest setMonth(String month){
        this.month = month;
        execute();

        return this;
    }

    public StampMonthRequest withCallback(ResultCallback<StampMonthResponse> monthResponseResultCallback) {
        setCallback(monthResponseResultCallback);
        return this;
    }
}
