/*
 * Coordinates the account session: it checks a password through LoginRepository, loads the session
 * through SessionLoader and logs out through LogoutHelper, reporting to a
 * SessionContract.Callback. The constructor calls onStart to create these helpers. onDestroy
 * releases the repository and loader and sets them to null, so later login or loadSession calls
 * return without effect.
 */
package com.renretia.smartbuddy.session;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.model.user.account.DeleteAccountResponse;
import com.renretia.smartbuddy.ui.account.SessionLoader;
import com.renretia.smartbuddy.ui.account.SessionLoaderCallbacks;
import com.renretia.smartbuddy.dialog.base.PresenterHolder;
import com.renretia.smartbuddy.login.UserActivationFragment;

public class SessionPresenter extends PresenterHolder {

    private final Context context;
    private final SessionContract.Callback callback;
    private LoginRepository loginPresenter;
    private SessionLoader sessionLoader;
    private LogoutHelper logoutHelper;

    public SessionPresenter(Context context, SessionContract.Callback callback) {

        this.context = context;
        this.callback = callback;
        onStart();

    }

    public void loadSession(){

        if (null == sessionLoader){
            return;
        }

        // Only the two-argument onSuccess with type 0 is passed on. Other types and the
        // one-argument onSuccess are ignored.
        sessionLoader.load(new SessionLoaderCallbacks.Callback() {
            @Override
            public void onSuccess(DeleteAccountResponse userResponse) {

            }

            @Override
            public void onSuccess(DeleteAccountResponse userResponse, int type) {

                if (null == callback){
                    return;
                }

                if (type == 0){
                    callback.onUserLoaded(userResponse);
                }
            }

            @Override
            public void onError(LocalizedApiError localizedApiError) {

                if (null == callback){
                    return;
                }

                callback.onError(localizedApiError);
            }
        }, false);

    }

    @Override
    public void onStart() {
        super.onStart();

        loginPresenter = new LoginRepository(context);
        sessionLoader = new SessionLoader(context);
        logoutHelper = new LogoutHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Assumes onStart has run. The logout helper is kept, so logout still reaches it after
        // onDestroy.
        loginPresenter.release();
        loginPresenter = null;

        sessionLoader.release();
        sessionLoader = null;
    }


    public void login(String password){

        if (null == loginPresenter){
            return;
        }

        // callback is used here without a null check, unlike in loadSession, so it must be
        // non-null for login.
        loginPresenter.login(password, new ValueCallback<UserResponse>() {
            @Override
            public void onResult(UserResponse response) {
                callback.onSuccess();
            }

            @Override
            public void onProfile(LocalizedApiError localizedApiError) {
                callback.onError(localizedApiError);
            }
        });
    }

    public void logout(UserActivationFragment userActivationFragment) {
        logoutHelper.logout(userActivationFragment);
    }
}
