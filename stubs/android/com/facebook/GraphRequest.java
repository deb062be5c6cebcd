// Stand-in for the Facebook Android SDK 4 (com.facebook.GraphRequest): the "/me" profile request.
// The profile is the one of the user the access token was issued to; the fields asked for in the
// "fields" parameter are returned (id and name when none are asked for).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers /me from the token's own id, name and email without any network call. It keeps only the
 * fields asked for and posts the result to the callback on the main looper.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the request and calls the callback on the main thread. */
    public void executeAsync() {
        final JSONObject object = accessToken != null ? readProfile() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    private JSONObject readProfile() {
        String fields = parameters != null ? parameters.getString("fields") : null;
        if (fields == null) {
            fields = "id,name";
        }
        String name = accessToken.name;
        String firstName = name;
        String lastName = null;
        // Splits the name at its first space, while the Graph API returns the profile's stored
        // first and last names.
        if (name != null && name.trim().indexOf(' ') > 0) {
            String trimmed = name.trim();
            firstName = trimmed.substring(0, trimmed.indexOf(' '));
            lastName = trimmed.substring(trimmed.indexOf(' ') + 1).trim();
        }
        JSONObject object = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        object.put("id", accessToken.getUserId());
                        break;
                    case "name":
                        object.putOpt("name", name);
                        break;
                    case "first_name":
                        object.putOpt("first_name", firstName);
                        break;
                    case "last_name":
                        object.putOpt("last_name", lastName);
                        break;
                    case "email":
                        object.putOpt("email", accessToken.email);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return object;
    }
}
