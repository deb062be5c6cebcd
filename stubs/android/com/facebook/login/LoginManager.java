// Stand-in for the Facebook Android SDK 4 (com.facebook.login.LoginManager): Facebook login through
// FacebookActivity. The account that signs in is the one set with setSignInAccount (by a test or the
// start example); with none set the user cancels the login.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    /** Request code of the login activity (the SDK's login offset). */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private static String accountId;
    private static String accountName;
    private static String accountEmail;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Stand-in only: the Facebook account the next logins return (id, name, email). A null id means
     * no account, and the login is cancelled.
     */
    public static void setSignInAccount(String id, String name, String email) {
        accountId = id;
        accountName = name;
        accountEmail = email;
    }

    /**
     * Another CallbackManager type throws ClassCastException here; the SDK throws
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return onLoginResult(resultCode, data, callback);
                    }
                });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(LOGIN_REQUEST_CODE);
    }

    /** Opens the login screen for a result; the fragment passes it on to its CallbackManager. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Permissions are ignored; the SDK asks for them.
        Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
        if (accountId != null) {
            intent.putExtra("id", accountId);
            intent.putExtra("name", accountName);
            intent.putExtra("email", accountEmail);
            intent.putExtra("token", UUID.randomUUID().toString().replace("-", ""));
        }
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared; the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
            AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("id"),
                    data.getStringExtra("name"), data.getStringExtra("email"));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("Facebook login failed"));
        }
        return true;
    }
}
