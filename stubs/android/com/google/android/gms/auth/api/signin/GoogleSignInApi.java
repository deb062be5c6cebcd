// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInApi,
// reached as Auth.GoogleSignInApi): Google Sign-In through SignInHubActivity. The account that signs
// in is the one set with setSignInAccount (by a test or the start example); with none set the user
// cancels the sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public interface GoogleSignInApi {

    /**
     * Stand-in only: the Google account the next sign-ins return (id, name, email). A null id means
     * no account, and the sign-in is cancelled.
     */
    static void setSignInAccount(String id, String name, String email) {
        SignInAccountChoice.id = id;
        SignInAccountChoice.name = name;
        SignInAccountChoice.email = email;
    }

    /** The intent of the sign-in screen; start it for a result. */
    default Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        if (SignInAccountChoice.id != null) {
            String name = SignInAccountChoice.name != null ? SignInAccountChoice.name.trim() : "";
            int space = name.indexOf(' ');
            intent.putExtra("id", SignInAccountChoice.id);
            // A new random UUID each time, where Google Sign-In gives a signed JWT.
            intent.putExtra("idToken", UUID.randomUUID().toString());
            intent.putExtra("email", SignInAccountChoice.email);
            intent.putExtra("givenName", space > 0 ? name.substring(0, space) : name);
            intent.putExtra("familyName", space > 0 ? name.substring(space + 1).trim() : null);
        }
        return intent;
    }

    /** Reads the result the sign-in screen returned. */
    default GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            // 12501: the sign-in was cancelled.
            return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("idToken"), data.getStringExtra("email"),
                data.getStringExtra("givenName"), data.getStringExtra("familyName"));
        return new GoogleSignInResult(account, new Status(0, null));
    }

    /** Each sign-in asks the sign-in screen again; no account is kept for the client to forget. */
    default void signOut(GoogleApiClient client) {
    }
}
