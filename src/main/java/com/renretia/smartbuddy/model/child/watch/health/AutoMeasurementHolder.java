/*
 * Wraps a MeasurementSchedule under the JSON key "autoMeasurement"; the settings are converted
 * once in the constructor, so later edits to them are not carried over.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AutoMeasurementHolder {
    @Expose
    @SerializedName("autoMeasurement")
    private MeasurementSchedule autoMeasurement;

    public AutoMeasurementHolder(AutoMeasureSettings autoMeasureSettings) {
        this.autoMeasurement = autoMeasureSettings.toSchedule();
    }

    public MeasurementSchedule getAutoMeasurement() {
        return autoMeasurement;
    }
}
