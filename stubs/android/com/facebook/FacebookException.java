// Stand-in for the Facebook Android SDK 4 (com.facebook.FacebookException): the error type of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
