/*
 * Loads stamp data for a whole year through getStampList, into the same StampMonthResponse type
 * the month request uses; setYear stores the year and calls execute.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

public class StampYearRequest  extends BaseApiRequest<retrofit2.Response<StampMonthResponse>>  {

    private Context requestContext;
    private int year;

    public StampYearRequest(Context context){
        super(context);
        requestContext = context;
    }

    @Override
    protected Observable<retrofit2.Response<StampMonthResponse>> createObservable() {
        String xToken = PrefsStore.getInstance(requestContext).getXToken();
        return getApi().getStampList(xToken, year);
    }

    /**
     * No range check here: any int, zero included, goes straight to the call. The field is set
     * before execute, because createObservable reads it.
     */
    public StampYearRequest setYear(int year){
        this.year = year;
        execute();

        return this;
    }

    public StampYearRequest withCallback(ResultCallback<StampMonthResponse> monthResponseResultCallback) {
        setCallback(monthResponseResultCallback);
        return this;
    }
}
