package com.renretia.smartbuddy.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Result carried in the body of calls that return no model: resultCode 0 is success, any other
 * code comes with a message.
 */
public class BaseResponse {

    /**
     * A body without resultCode leaves it at 0, which reads as success.
     */
    @SerializedName("resultCode")
    private int resultCode;
    @SerializedName("message")
    private String message;

    /**
     * Reads a body that Gson decoded as a plain object; null when there is no body or it has
     * another shape.
     */
    public static BaseResponse parse(Object body) {
        if (body == null) {
            return null;
        }
        // Going through JSON turns the map Gson produced for an untyped body into this class.
        Gson gson = new Gson();
        try {
            return gson.fromJson(gson.toJson(body), BaseResponse.class);
        } catch (JsonSyntaxException e) {
            // A body of another shape ends here and gives null.
            return null;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
