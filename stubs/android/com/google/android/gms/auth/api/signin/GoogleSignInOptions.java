// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// the options of Google Sign-In, passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    GoogleSignInOptions() {
    }

    /**
     * The stand-in's sign-in always returns the id, the id token, the email and the names of the
     * account, so the requests below need no record.
     */
    public static final class Builder {

        public Builder(GoogleSignInOptions googleSignInOptions) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
