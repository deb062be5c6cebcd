// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.internal.SignInHubActivity):
// the Google sign-in screen started for a result. The stand-in's screen accepts the account
// GoogleSignInApi put in its intent (RESULT_OK with that account) and cancels when there is none.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request != null && request.getStringExtra("id") != null) {
            Intent result = new Intent();
            result.putExtras(request);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
