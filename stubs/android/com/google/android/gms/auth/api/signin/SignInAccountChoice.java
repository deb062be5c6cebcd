// Part of the stand-in for Google Play services auth: the Google account the user picks on the
// sign-in screen, as set by a test or the start example with GoogleSignInApi.setSignInAccount.
package com.google.android.gms.auth.api.signin;

final class SignInAccountChoice {

    static String id;
    static String name;
    static String email;

    private SignInAccountChoice() {
    }
}
