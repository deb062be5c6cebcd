/*
 * Builds an RxJava Function that checks a token-extension response, records when the session token
 * expires, and then hands back a given observable. Each failed check throws, so the chain ends in
 * an error instead of moving on to that observable. On success the expiry is written to PrefsStore
 * before the observable is returned.
 */
package com.renretia.smartbuddy.request;

import android.app.Activity;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observable;

import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class ServerTimeMapper {

    /**
     * The activity supplies both the error string and the PrefsStore; the observable is returned
     * unchanged on success and is not subscribed here.
     */
    public <T> io.reactivex.functions.Function<retrofit2.Response<SessionToken>, Observable<T>> mapWithTimeSync(final Observable<T> observable,
                                                                  final Activity activity) {
        return new io.reactivex.functions.Function<retrofit2.Response<SessionToken>, Observable<T>>() {
            @Override public Observable<T> apply(retrofit2.Response<SessionToken> response)  throws Exception {
                if (response == null) {
                    throw new Exception("Cannot parse response");
                } else {

                    // Any status other than 200 fails with the service_temporarily_unavailable
                    // text, filled in with the status code.
                    if (response.code() != HttpsURLConnection.HTTP_OK) {
                        String message = activity.getString(R.string.service_temporarily_unavailable, response.code());
                        throw new Exception(message);

                    } else {
                        ApiError error = ApiError.fromResponse(response.headers());

                        // A 200 response without an ApiError in its headers is treated as
                        // unparseable.
                        if(error==null){
                            throw new Exception("Cannot parse response");
                        }else{
                            if (error.getErrorCode() != 0){
                                // A nonzero server code is thrown as GeneralException, which
                                // ResponseHandler.handleError turns into a LocalizedApiError.
                                throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                            } else {
                                //success
                                SessionToken sessionToken = response.body();
                                if (sessionToken == null) {
                                    throw new Exception("Cannot parse response");
                                } else {
                                        // A negative timeout is stored as -1 instead of as a
                                        // computed time.
                                        if (sessionToken.getTimeout() < 0) {
                                            PrefsStore.getInstance(activity).setXTokenExpiryTime(-1);
                                        } else {
                                            //in second
                                            long serverTime = Calendar.getInstance().getTimeInMillis()/1000L;
                                            // The expiry is in seconds: the current device clock
                                            // plus the timeout, so a clock of 1,000,000 s and a
                                            // timeout of 600 store 1,000,600.
                                            long updateStamp = serverTime + sessionToken.getTimeout();
                                            PrefsStore.getInstance(activity).setXTokenExpiryTime(updateStamp);
                                        }
                                        // Returned only after the expiry is written, so the value
                                        // is already saved when the returned observable runs.
                                        return observable;
                                }

                            }

                        }

                    }
                }
            }
        };

    }
}
