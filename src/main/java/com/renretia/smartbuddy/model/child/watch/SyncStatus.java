/*
 * Gson-mapped sync result: a time, ids under the key synchronized, and a token; only ids and token
 * have getters.
 */
package com.renretia.smartbuddy.model.child.watch;

import com.google.gson.annotations.SerializedName;

public class SyncStatus {
    private long timeSync;
    @SerializedName("synchronized")
    private String[] syncIds;
    private String tokenSync;

    public String[] getSyncIds() {
        return syncIds;
    }

    public String getTokenSync() {
        return tokenSync;
    }
}
