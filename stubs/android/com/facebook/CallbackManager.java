// Stand-in for the Facebook Android SDK 4 (com.facebook.CallbackManager): the app forwards its
// onActivityResult calls here, and the manager hands each result to the callback registered for its
// request code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Returns true when a callback was registered for requestCode and took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
