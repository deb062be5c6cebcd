/*
 * Bundles a wearable, its hourly HeartRateRecord list and a sync count for upload, with the
 * records written under the JSON key "data"; the constructor leaves tokenSync null, so it must be
 * set separately with setTokenSync.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.watch.WearableDevice;

import java.util.List;

public class HeartRateSync {
    private WearableDevice wearable;
    private String tokenSync;
    private Integer totalSyncTimes;
    @SerializedName("data")
    private List<HeartRateRecord> heartRates;

    public HeartRateSync(WearableDevice wearable,
                         List<HeartRateRecord> heartRates,
                         Integer totalSyncTimes) {
        this.wearable = wearable;
        this.heartRates = heartRates;
        this.totalSyncTimes = totalSyncTimes;
    }

    public void setTokenSync(String tokenSync) {
        this.tokenSync = tokenSync;
    }
}
