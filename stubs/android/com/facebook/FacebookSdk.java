// Stand-in for the Facebook Android SDK 4 (com.facebook.FacebookSdk): the SDK entry point, here only
// the application context the SDK works with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The context of the running application. The real SDK takes it when it is initialised with the
     * application; the stand-in asks the framework for the current application.
     */
    public static Context getApplicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                throw new FacebookException("The SDK has not been initialized: no application is running");
            }
            return (Context) app;
        } catch (ReflectiveOperationException e) {
            throw new FacebookException("The SDK has not been initialized: " + e);
        }
    }
}
