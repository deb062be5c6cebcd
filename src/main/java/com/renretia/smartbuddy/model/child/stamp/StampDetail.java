/*
 * Gson model of one stamp entry with counts, a target, timestamps and a completion status. Being
 * Serializable lets it be stored in a Parcel through writeList, as TypeStamp does with its item
 * list.
 */
package com.renretia.smartbuddy.model.child.stamp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.enums.CompletionStatus;

import java.io.Serializable;

public class StampDetail implements Serializable {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("detailId")
    @Expose
    private String detailId;

    @SerializedName("total")
    @Expose
    private int total;

    @SerializedName("lastUpdate")
    @Expose
    private long lastUpdate;

    /**
     * Boxed Integer fields stay null when their JSON keys are missing, while primitive fields such
     * as total and target fall back to 0.
     */
    @SerializedName("stampId")
    @Expose
    private Integer stampId;

    /**
     * Gson converts the JSON status value into a CompletionStatus enum constant.
     */
    @SerializedName("status")
    @Expose
    private CompletionStatus status;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("costPerStamp")
    @Expose
    private float costPerStamp;

    @SerializedName("target")
    @Expose
    private int target;

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("createdTime")
    @Expose
    private long createdTime;

    @SerializedName("userId")
    @Expose
    private Integer userId;

    public CompletionStatus getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public int getTarget() {
        return target;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

}
