/*
 * Gson model of one achieved goal, pairing the goal id with the achievement time, read from the
 * gid and achivedDate keys.
 */
package com.renretia.smartbuddy.model.child.goal;

import com.google.gson.annotations.SerializedName;

public class GoalAchievement {
    @SerializedName("gid")
    private int goalId;
    @SerializedName("achivedDate")
    private long achievedDate;

    public long getAchievedDate() {
        return achievedDate;
    }
}
