/*
 * Request body for creating or editing a goal, with an optional image and an image action; the
 * target amount is stored in hundredths.
 */
package com.renretia.smartbuddy.model.child.goal;

import com.google.gson.annotations.SerializedName;

public class GoalRequest {

    /**
     * Constant strings for the image action field, which is set through setImageAction.
     */
    public static final String ARG_UPDATE_AVATAR_ACTION = "update";
    public static final String ARG_DELETE_AVATAR_ACTION = "delete";

    @SerializedName("gid")
    private int goalId;
    private String name;
    private String image;
    private double targetMoney;
    private String imageAction;


    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The image-based constructor leaves goalId at 0, and the id-based one below leaves image
     * null.
     */
    public GoalRequest(String image, String name, double targetMoney) {
        this.image = image;
        this.name = name;
        // Rounding keeps float error from dropping a cent: 19.99 * 100 is 1998.9999…, which is
        // stored as 1999.
        this.targetMoney = Math.round(targetMoney * 100);
    }

    public GoalRequest(int goalId, String name, double targetMoney) {
        this.goalId = goalId;
        this.name = name;
        this.targetMoney = Math.round(targetMoney * 100);
    }

    public void setImageAction(String action) {
        this.imageAction = action;
    }
}
