/*
 * Holds one simulated watch's state as public, mutable fields with starting values.
 * SimulatorManager creates one instance as its data field, so any code holding the manager reads
 * and changes these fields directly.
 */
package com.renretia.smartbuddy.service.simulator;

import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.DefaultTime;
import com.renretia.smartbuddy.model.child.watch.MotionRecord;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSample;

import java.util.ArrayList;

public class SimulatorData {

    public String model = "B01";
    public Boolean otaMode = false;
    public String firmwareVersion = "1.7.0.0.0";
    public DefaultTime settings = new DefaultTime();
    public String nickname = "";
    public AutoMeasureSettings sportGoal = new AutoMeasureSettings(-1);
    public SedentaryReminder profile = new SedentaryReminder();
    /**
     * The three lists start empty and are changed in place by callers; this class adds, removes
     * and bounds nothing.
     */
    public ArrayList<AlarmInfo> alarms = new ArrayList<>();
    public ArrayList<MotionRecord> devices = new ArrayList<>();
    public ArrayList<HeartRateSample> watchEvents = new ArrayList<>();
    public SimulatorData() {

    }

}
