package com.renretia.smartbuddy.request;

import android.app.Activity;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.g_2;

import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks the session-token response and records the token expiry before the wrapped observable is
 * allowed to run.
 */
public class ServerTimeMapper {

    public <T> io.reactivex.c.e<retrofit2.l<SessionToken>, g_2<T>> mapWithTimeSync(final g_2<T> observable,
                                                                  final Activity activity) {
        return new io.reactivex.c.e<retrofit2.l<SessionToken>, g_2<T>>() {
            @Override public g_2<T> a(retrofit2.l<SessionToken> response)  throws Exception {
                if (response == null) {
                    throw new Exception("Cannot parse response");
                } else {

                    // Anything other than HTTP 200 is rejected, including other 2xx codes, with
                    // the status put into the message.
                    if (response.a() != HttpsURLConnection.HTTP_OK) {
                        String message = activity.getString(R.string.service_temporarily_unavailable, response.a());
                        throw new Exception(message);

                    } else {
                        ApiError error = ApiError.fromResponse(response.c());

                        // Unlike ResponseHandler, a body that ApiError cannot parse is an error
                        // here rather than a success.
                        if(error==null){
                            throw new Exception("Cannot parse response");
                        }else{
                            if (error.getErrorCode() != 0){
                                // Non-zero codes become GeneralException so handleError can
                                // localize them.
                                throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                            } else {
                                //success
                                SessionToken sessionToken = response.e();
                                if (sessionToken == null) {
                                    throw new Exception("Cannot parse response");
                                } else {
                                        // A negative timeout is stored as -1, which marks the
                                        // token as having no expiry time.
                                        if (sessionToken.getTimeout() < 0) {
                                            PrefsStore.getInstance(activity).setXTokenExpiryTime(-1);
                                        } else {
                                            //in second
                                            long serverTime = Calendar.getInstance().getTimeInMillis()/1000L;
                                            // Expiry in epoch seconds, e.g. now 1000 s plus a
                                            // timeout of 300 gives 1300.
                                            long updateStamp = serverTime + sessionToken.getTimeout();
                                            PrefsStore.getInstance(activity).setXTokenExpiryTime(updateStamp);
                                        }
                                        // Runs only once the expiry has been stored.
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
