// Stand-in for the Facebook Android SDK 4 (com.facebook.FacebookActivity): the login screen that
// LoginManager opens for a result. The stand-in's screen accepts the account LoginManager put in its
// intent (RESULT_OK with that account) and cancels when the intent carries none.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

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
