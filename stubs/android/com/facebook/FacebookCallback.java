// Stand-in for the Facebook Android SDK 4 (com.facebook.FacebookCallback): receives the outcome of a
// Facebook operation such as a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
