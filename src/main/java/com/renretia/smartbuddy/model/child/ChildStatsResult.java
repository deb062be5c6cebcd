/*
 * Gson wrapper whose "data" object becomes the ChildStats; lastQuery is parsed but has no getter.
 */
package com.renretia.smartbuddy.model.child;

import com.google.gson.annotations.SerializedName;

public class ChildStatsResult {

    private long lastQuery;
    @SerializedName("data")
    private ChildStats stats;

    public ChildStats getStats() {
        return stats;
    }
}
