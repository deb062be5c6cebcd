/*
 * Models the watch's automatic measurement window: an on/off flag, start and end hour and minute,
 * and an interval. It is built from a raw settings packet with fromBytes, from defaults with the
 * int constructor, or from a MeasurementSchedule. toSchedule converts it back to a
 * MeasurementSchedule and writes both times as 24-hour "HH:mm". The format methods render the same
 * fields as 12-hour text for display, with midnight shown as 00.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AutoMeasureSettings {

    public final static String simpleDatePattern = "hh:mm a";
    public final static int intervalDefault = 5;

    /**
     * Boxed so it can be null; the no-argument constructor leaves it null, and toSchedule then
     * reports "On".
     */
    private Boolean isOn;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    private int interval;

    private final static int startHourDefault = 6;
    private final static int endHourDefault = 22;
    private final static int startMinuteDefault = 0;
    private final static int endMinuteDefault = 0;

    public AutoMeasureSettings() {

    }

    /**
     * Starts switched on with the window 06:00 to 22:00; only the interval comes from the caller.
     */
    public AutoMeasureSettings(int interval) {
        this.isOn = true;
        this.startHour = startHourDefault;
        this.startMinute = startMinuteDefault;
        this.endHour = endHourDefault;
        this.endMinute = endMinuteDefault;
        this.interval = interval;
    }

    /**
     * Returns null when fewer than 7 bytes arrive. Otherwise byte 0 is skipped, any non-zero byte
     * 1 means on, and bytes 2 to 6 are start hour, start minute, end hour, end minute and
     * interval. The bytes are signed, so a value above 127 on the wire becomes negative here.
     */
    public static AutoMeasureSettings fromBytes(byte[] bytes) {
        AutoMeasureSettings autoMeasureSettings = null;
        if (bytes.length >= 7) {
            autoMeasureSettings = new AutoMeasureSettings();
            if (bytes[1] == 0)
                autoMeasureSettings.setOn(false);
            else
                autoMeasureSettings.setOn(true);
            autoMeasureSettings.setStartHour((int) bytes[2]);
            autoMeasureSettings.setStartMinute((int) bytes[3]);
            autoMeasureSettings.setEndHour((int) bytes[4]);
            autoMeasureSettings.setEndMinute((int) bytes[5]);
            autoMeasureSettings.setInterval((int) bytes[6]);

        }
        return autoMeasureSettings;
    }

    /**
     * Gives the time as fractional hours; for example 22:30 becomes 22 + 30/60 = 22.5.
     */
    public float getHoursFloat(boolean isStart) {
        if (isStart) {
            return startHour + ((float) startMinute / (float) 60);
        } else {
            return endHour + ((float) endMinute / (float) 60);
        }
    }

    /**
     * Returns zero-padded 24-hour text such as "06:00" for toSchedule; only the hour and minute of
     * the current Calendar are replaced, and the pattern prints nothing else.
     */
    private String formatTime24(boolean isStart) {
        int hourOfDay;
        int minute;

        if (isStart) {
            hourOfDay = startHour;
            minute = startMinute;
        } else {
            hourOfDay = endHour;
            minute = endMinute;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String result = sdf.format(calendar.getTime());
        return result.toUpperCase();
    }

    public String formatStartTime() {
        return formatTime12(startHour, startMinute);
    }

    /**
     * Reads the fractional part as hundredths and uses it directly as minutes: 7.25 gives hours 7
     * and minutes 25, shown as "07:25 AM".
     */
    public String formatHourFloat(float hoursFloat) {
        int hours = (int) (hoursFloat);
        int minutes = Math.round((hoursFloat - hours) * 100);
        return formatTime12(hours, minutes);
    }

    /**
     * The parameters shadow the fields of the same names, so this formats whatever hour and minute
     * it is given; for example 13:05 gives "01:05 PM" and 0:15 gives "00:15 AM".
     */
    private String formatTime12(int startHour, int startMinute) {
        SimpleDateFormat sdf = new SimpleDateFormat(simpleDatePattern, Locale.ENGLISH);
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, startHour);
        instance.set(Calendar.MINUTE, startMinute);

        String result = sdf.format(instance.getTime());
        result = result.toUpperCase();

        // show the midnight hour as 00 instead of 12
        if (result.trim().startsWith("12") && result.endsWith("AM")) {
            result = result.replaceFirst("12","00");
        }

        return result;
    }

    public String formatEndTime() {

        return formatTime12(endHour, endMinute);
    }

    public void setOn(Boolean on) {
        isOn = on;
    }

    public Boolean isOn() {
        return isOn;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public MeasurementSchedule toSchedule() {
        MeasurementSchedule measurementSchedule = new MeasurementSchedule();
        measurementSchedule.setInterval(interval);
        measurementSchedule.setStartTime(formatTime24(true));
        measurementSchedule.setEndTime(formatTime24(false));
        if (isOn != null) {
            if (isOn)
                measurementSchedule.setStatus("On");
            else
                measurementSchedule.setStatus("Off");
        } else {
            measurementSchedule.setStatus("On");
        }
        return measurementSchedule;
    }
}
