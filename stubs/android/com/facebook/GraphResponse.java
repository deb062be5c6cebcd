// Stand-in for the Facebook Android SDK 4 (com.facebook.GraphResponse): the answer to a GraphRequest
// (the app reads the JSON object handed to the callback with it).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    /**
     * The object is dropped; the SDK's response returns it from getJSONObject.
     */
    GraphResponse(JSONObject jsonObject) {
    }
}
