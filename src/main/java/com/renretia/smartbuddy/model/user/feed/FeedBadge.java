/*
 * Holds one badge count read from JSON key "badge", exposed read-only.
 */
package com.renretia.smartbuddy.model.user.feed;

import com.google.gson.annotations.SerializedName;

public class FeedBadge {

    @SerializedName("badge")
    private int badge;

    public int getBadge() {
        return badge;
    }
}
