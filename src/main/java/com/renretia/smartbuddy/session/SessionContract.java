/*
 * Callback for SessionPresenter: onSuccess after the password check, onUserLoaded after a session
 * load, and onError for either.
 */
package com.renretia.smartbuddy.session;

import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.UserResponse;

public interface SessionContract {

    interface Callback {

        void onSuccess();

        void onUserLoaded(UserResponse user);

        void onError(LocalizedApiError localizedApiError);
    }
}
