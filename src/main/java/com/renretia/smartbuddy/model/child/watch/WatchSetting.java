/*
 * Holds one watch setting as a type key and a JSON string value, and turns the value into a typed
 * object with Gson. Each getter answers only for its own type and returns null for another type or
 * a null value. The type must be non-null, since switching on a null String throws
 * NullPointerException. Alarm values parse as a list sorted by index, sedentary and raise-to-wake
 * values as single objects, and heart-rate values unwrap an auto-measurement holder.
 */
package com.renretia.smartbuddy.model.child.watch;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renretia.smartbuddy.model.child.alarm.AlarmData;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminderData;
import com.renretia.smartbuddy.model.child.watch.setting.RaiseToWakeSetting;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasurementHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WatchSetting {
    public static final String HEART_RATE_TYPE = "hr";
    public static final String SEDENTARY_TYPE = "sedentary";
    public static final String ALARM_TYPE = "alarm";
    public static final String RAISE_TO_WAKE_TYPE = "raise-to-wake";

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("value")
    @Expose
    private String value;

    public WatchSetting() {

    }
    /**
     * Pairs a type key with its raw JSON; neither is checked here.
     */
    public WatchSetting(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<AlarmInfo> getAlarms(Context context) {
        switch (type) {
            case ALARM_TYPE :
                if (value == null) {
                    return null;
                }
                return parseAlarms(context);
        }
        return null;
    }

    private ArrayList<AlarmInfo> parseAlarms(Context context) {
        ArrayList<AlarmInfo> result = new ArrayList<>();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // AlarmData objects rather than maps.
        Type list = new TypeToken<ArrayList<AlarmData>>(){
        }.getType();
        Gson gson = new Gson();
        // Gson returns null for an empty JSON string, which leaves result empty.
        ArrayList<AlarmData> alarmData = gson.fromJson(value, list);
        if (alarmData != null) {
            result.clear();
            for(int i = 0; i<alarmData.size(); i++) {
                result.add(alarmData.get(i).toAlarmInfo(context));
            }
            // Indices are compared as strings, so the order is lexicographic: 2 and 10 become "2"
            // and "10", and "10" sorts first.
            Collections.sort(result, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareTime((AlarmInfo)o1, (AlarmInfo)o2);
                }

                public int compareTime(AlarmInfo o1, AlarmInfo o2) {
                    String obj1 = String.valueOf(o1.getIndex());
                    String obj2 = String.valueOf(o2.getIndex());
                    return obj1.compareTo(obj2);
                }
            });
        }
        return result;
    }

    public SedentaryReminder getSedentaryInfo(Context context) {
        switch (type) {
            case SEDENTARY_TYPE:
                if (value == null) {
                    return null;
                }
                Gson gson = new Gson();
                SedentaryReminderData myObj = gson.fromJson(value, SedentaryReminderData.class);
                return myObj.toReminder(context);
        }
        return null;
    }

    /**
     * Returns a Boolean so null can stand for a different type or no value.
     */
    public Boolean getRaiseToWake() {
        switch (type) {
            case RAISE_TO_WAKE_TYPE:
                if (value == null) {
                    return null;
                }
                Gson gson = new Gson();
                RaiseToWakeSetting myObj = gson.fromJson(value, RaiseToWakeSetting.class);
                return myObj.isEnabled();
        }
        return null;
    }

    public AutoMeasureSettings getHeartRate() {
        switch (type) {
            case HEART_RATE_TYPE:
                if (value == null) {
                    return null;
                }

                Gson gson = new Gson();
                AutoMeasurementHolder autoMeasurementHolder = gson.fromJson(value,
                        AutoMeasurementHolder.class);
                // Both the holder and its nested measurement must be present; otherwise control
                // leaves the switch and reaches the null return.
                if (autoMeasurementHolder != null && autoMeasurementHolder.getAutoMeasurement() != null) {
                    return autoMeasurementHolder.getAutoMeasurement().toSettings();
                }

        }
        return null;
    }

}
