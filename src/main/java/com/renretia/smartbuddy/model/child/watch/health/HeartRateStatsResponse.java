/*
 * Holds a heart-rate statistics reply: a range of strings plus average, highest and lowest bpm,
 * each of which may be absent.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import android.content.Context;

import com.nets.smartbuddy.R;

public class HeartRateStatsResponse {
    private String[] range;
    private BpmStats data;

    /**
     * Inner, non-static class. Each format method returns the number as text, or the no_data
     * string when the value is null, or an empty string when the Context is also null.
     */
    public class BpmStats {
        private Integer avgBpm;
        private Integer highestBpm;
        private Integer lowestBpm;

        public String formatAvgBpm(Context context) {
            if (avgBpm != null) {
                return avgBpm.toString();
            } else {
                if (context != null) {
                    return context.getString(R.string.no_data);
                } else {
                    return "";
                }
            }

        }

        public String formatHighestBpm(Context context) {
            if (highestBpm != null) {
                return highestBpm.toString();
            } else {
                if (context != null) {
                    return context.getString(R.string.no_data);
                } else {
                    return "";
                }
            }
        }

        public String formatLowestBpm(Context context) {
            if (lowestBpm != null) {
                return lowestBpm.toString();
            } else {
                if (context != null) {
                    return context.getString(R.string.no_data);
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * May return null when the reply carried no data, so callers should check before formatting.
     */
    public BpmStats getData() {
        return data;
    }
}
