/*
 * Gson-mapped sync payload bundling a wearable, its motion records under the key data, and a total
 * sync count. tokenSync is set separately after construction.
 */
package com.renretia.smartbuddy.model.child.watch;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncBatch {
    private WearableDevice wearable;
    @SerializedName("data")
    private List<MotionRecord> motions;
    private Integer totalSyncTimes;

    private String tokenSync;

    public SyncBatch(WearableDevice wearable,
            List<MotionRecord> motions,
                     Integer totalSyncTimes) {
        this.wearable = wearable;
        this.motions = motions;
        this.totalSyncTimes = totalSyncTimes;
    }

    public void setTokenSync(String tokenSync) {
        this.tokenSync = tokenSync;
    }
}
