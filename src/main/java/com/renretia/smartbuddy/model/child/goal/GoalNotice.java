/*
 * Gson model that pairs a goal id, read from the gid key, with a message.
 */
package com.renretia.smartbuddy.model.child.goal;

import com.google.gson.annotations.SerializedName;

public class GoalNotice {
    @SerializedName("gid")
    private int goalId;
    private String message;
}
