/*
 * Models a task's completion state as it appears on the wire and turns it into localized text.
 */
package com.renretia.smartbuddy.enums;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.nets.smartbuddy.R;

public enum CompletionStatus {
    @SerializedName(value = "0")
    UNCOMPLETED("0"),
    @SerializedName(value = "1")
    COMPLETED("1"),
    @SerializedName(value = "2")
    CLOSED("2");


    private String value;

    CompletionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getValue();
    }

    /**
     * Cast the enum to status name
     */
    public static String getByValue(Context context, CompletionStatus instance) {
        // Starts from the incompleted text, so a null instance yields the same text as
        // UNCOMPLETED.
        String status = context.getResources().getString(R.string.incompleted);
        if (instance != null) {
            switch (instance) {
                case COMPLETED:
                    status = context.getResources().getString(R.string.completed);
                    break;
                case UNCOMPLETED:
                    status = context.getResources().getString(R.string.incompleted);
                    break;
                case CLOSED:
                    status = context.getResources().getString(R.string.closed);
                    break;
            }
        }
        return status;
    }
}
