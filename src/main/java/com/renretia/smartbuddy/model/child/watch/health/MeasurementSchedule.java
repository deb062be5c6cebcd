/*
 * Carries the automatic-measurement schedule in JSON form: an interval, 24-hour start and end
 * times as "HH:mm" text, and an On or Off status. AutoMeasureSettings.toSchedule fills it through
 * the setters, and toSettings turns it back into an AutoMeasureSettings by parsing the two time
 * strings.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeasurementSchedule {
    @Expose
    @SerializedName("interval")
    private Integer interval;
    @Expose
    @SerializedName("startTime")
    private String startTime;
    @Expose
    @SerializedName("endTime")
    private String endTime;
    @Expose
    @SerializedName("status")
    private String status;

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Parses one time string and copies its hour and minute into the settings; for example "22:30"
     * gives end hour 22 and end minute 30.
     */
    private void applyTimes(AutoMeasureSettings autoMeasureSettings, boolean isStart) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date date = null;
            if (isStart)
                date = simpleDateFormat.parse(startTime);
            else
                date = simpleDateFormat.parse(endTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            if (isStart) {
                autoMeasureSettings.setStartHour(cal.get(Calendar.HOUR_OF_DAY));
                autoMeasureSettings.setStartMinute(cal.get(Calendar.MINUTE));
            } else {
                autoMeasureSettings.setEndHour(cal.get(Calendar.HOUR_OF_DAY));
                autoMeasureSettings.setEndMinute(cal.get(Calendar.MINUTE));
            }

        } catch (ParseException ex) {
            // an unparsable time leaves the settings unchanged
        }
    }

    /**
     * status and interval must be non-null, because equalsIgnoreCase is called on status and
     * interval is unboxed for setInterval. Any status other than "On", in any letter case, turns
     * measuring off. A time that fails to parse leaves its hour and minute at 0.
     */
    public AutoMeasureSettings toSettings() {
        AutoMeasureSettings autoMeasureSettings = new AutoMeasureSettings();
        if (status.equalsIgnoreCase("On"))
            autoMeasureSettings.setOn(true);
        else
            autoMeasureSettings.setOn(false);
        autoMeasureSettings.setInterval(interval);
        applyTimes(autoMeasureSettings, true);
        applyTimes(autoMeasureSettings, false);
        return autoMeasureSettings;
    }
}
