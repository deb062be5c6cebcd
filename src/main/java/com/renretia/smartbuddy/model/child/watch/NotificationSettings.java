/*
 * Gson model of a watch's five notification switches, each false until set. enableByKey turns one
 * switch on from a string key. The keys are the constants declared here, and two of them differ
 * from the JSON names: "hr" versus "heartRate", and "raise-to-wake" versus "raiseToWake".
 */
package com.renretia.smartbuddy.model.child.watch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationSettings {

    public static final String ALARM = "alarm";
    public static final String SEDENTARY = "sedentary";
    public static final String HEART_RATE = "hr";
    public static final String SLEEP = "sleep";
    public static final String RAISE_TO_WAKE = "raise-to-wake";

    @SerializedName("sleep")
    @Expose
    private boolean sleep = false;

    @SerializedName("raiseToWake")
    @Expose
    private boolean raiseToWake = false;


    @SerializedName("alarm")
    @Expose
    private boolean alarm = false;

    @SerializedName("sedentary")
    @Expose
    private boolean sedentary = false;

    @SerializedName("heartRate")
    @Expose
    private boolean heartRate = false;

    public NotificationSettings()
    {

    }

    /**
     * Only ever sets a flag to true. An unknown key matches no case and changes nothing, and a
     * null key throws NullPointerException from the string switch. The method is package-private,
     * so only code in this package can call it.
     */
    void enableByKey(String key) {
        switch (key) {
            case SEDENTARY:
                sedentary = true;
                break;
            case ALARM:
                alarm = true;
                break;
            case HEART_RATE:
                heartRate = true;
                break;
            case SLEEP:
                sleep = true;
                break;
            case RAISE_TO_WAKE:
                raiseToWake = true;
                break;
        }
    }

    public boolean isAlarm() {
        return alarm;
    }

    public boolean isSedentary() {
        return sedentary;
    }

    public boolean isHeartRate() {
        return heartRate;
    }

    public boolean isRaiseToWake() {
        return raiseToWake;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public void setSedentary(boolean sedentary) {
        this.sedentary = sedentary;
    }
}
