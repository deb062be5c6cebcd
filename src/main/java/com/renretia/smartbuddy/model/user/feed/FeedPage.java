/*
 * One page of feed entries taken from JSON key "data", together with a nextUrl string; both
 * getters hand back the stored references.
 */
package com.renretia.smartbuddy.model.user.feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedPage {

    @SerializedName("data")
    private List<FeedEntry> feeds;

    private String nextUrl;

    public List<FeedEntry> getFeeds() {
        return feeds;
    }

    public String getNextUrl() {
        return nextUrl;
    }
}
