/*
 * Stores an alarm in text form for JSON: time as "HH:mm", status as "On" or "Off", repeat days as
 * names and the type as a display label. toAlarmInfo turns it into the numeric AlarmInfo, and
 * AlarmInfo.toAlarmData builds it back. The @Expose marks matter when Gson is configured to
 * exclude unannotated fields.
 */
package com.renretia.smartbuddy.model.child.alarm;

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

public class AlarmData {

    public static final String ON = "On";
    public static final String OFF = "Off";

    @Expose
    @SerializedName("index")
    private int index;
    @Expose
    @SerializedName("repeat")
    private ArrayList<String> repeat;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("time")
    private String time;
    @Expose
    @SerializedName("status")
    private String status;

    //index+repeat+time+type+status
    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setRepeat(ArrayList<String> repeat) {
        this.repeat = repeat;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Parses time with the shared "HH:mm" pattern, so "07:30" sets hour 7 and minute 30. On a
     * ParseException, hour and minute keep their previous values, which are 0 for an AlarmInfo
     * fresh from the boolean constructor.
     */
    private void applyTime(AlarmInfo alarmInfo) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(AlarmInfo.simpleDatePattern, Locale.ENGLISH);
        try {
            Date date = dateFormat.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            alarmInfo.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            alarmInfo.setMinute(calendar.get(Calendar.MINUTE));
        } catch (ParseException ignore) {
        }
    }

    /**
     * status and type must be non-null, because both are dereferenced directly. Any casing of "On"
     * counts as on, and every other value counts as off. isOn is fixed in the constructor before
     * encodeDayNames reads alarmInfo.isOn(), so this order must be kept.
     */
    public AlarmInfo toAlarmInfo(Context context) {
        AlarmInfo alarmInfo;
        if (status.equalsIgnoreCase(ON)) {
            alarmInfo = new AlarmInfo(true);
        } else {
            alarmInfo = new AlarmInfo(false);
        }
        alarmInfo.setIndex(index);
        applyTime(alarmInfo);
        alarmInfo.setDayOfWeeks(WatchPacketFactory.instance.encodeDayNames(repeat, alarmInfo.isOn(), context));
        // Matches the label against localized strings from context; a label that matches none
        // becomes CUSTOM_TYPE.
        alarmInfo.setType(alarmInfo.parseTypeLabel(context, type));
        return alarmInfo;
    }
}
