/*
 * Gson transfer form of a sedentary reminder, with day names, string times and a status, all in
 * @Expose fields. toReminder converts it back into a SedentaryReminder: it parses the time strings
 * with the same pattern SedentaryReminder formats them with, and lets WatchPacketFactory turn the
 * day names and the on flag into a day mask. SedentaryReminder.toData does the reverse.
 */
package com.renretia.smartbuddy.model.child.sedentary;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SedentaryReminderData {

    /**
     * Boxed so that an absent steps or interval stays null, and toReminder can skip it.
     */
    @Expose
    @SerializedName("steps")
    private Integer steps;

    @Expose
    @SerializedName("repeat")
    private ArrayList<String> repeat;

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

    public void setSteps(Integer steps) {
        this.steps = steps;
    }

    public void setRepeat(ArrayList<String> repeat) {
        this.repeat = repeat;
    }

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
     * Copies the hour and minute of the chosen time string into the reminder. If parsing fails,
     * they are left as they were, which for a freshly built SedentaryReminder is 0.
     */
    private void applyTime(SedentaryReminder s, boolean isStartTime) {
        try {
            SimpleDateFormat df = new SimpleDateFormat(SedentaryReminder.simpleDatePattern, Locale.ENGLISH);
            Date date = isStartTime ? df.parse(this.startTime) : df.parse(this.endTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            if (isStartTime){
                s.setStartHour(cal.get(Calendar.HOUR_OF_DAY));
                s.setStartMinute(cal.get(Calendar.MINUTE));
            }else{
                s.setEndHour(cal.get(Calendar.HOUR_OF_DAY));
                s.setEndMinute(cal.get(Calendar.MINUTE));
            }
        } catch (ParseException e) {

        }
    }

    /**
     * Returns null unless status, both times and repeat are all present; interval and steps are
     * optional and stay 0 when missing.
     */
    public SedentaryReminder toReminder(Context context) {
        SedentaryReminder s = null;
        if (status != null && startTime != null && endTime != null && repeat != null) {
            if (status.equalsIgnoreCase("")) {
                s = new SedentaryReminder(true);
            } else {
                s = new SedentaryReminder(false);
            }
            applyTime(s, true);
            applyTime(s, false);
            if (this.interval != null) {
                s.setPeriodTime(this.interval);
            }
            // The mask is encoded with s.isOn(), so the on flag chosen above is folded into it,
            // mirroring fromBytes, which reads both from byte 0.
            s.setDayOfWeek(WatchPacketFactory.instance.encodeDayNames(repeat, s.isOn(), context));
            if (this.steps != null) {
                s.setExpectedStep(this.steps);
            }
        }
        return s;
    }
}
