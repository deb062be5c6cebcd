/*
 * Sedentary reminder settings for a watch: an on flag, an active window given as start and end
 * hour and minute, a day mask, an interval and a step count. fromBytes decodes these from a watch
 * packet, and setDefaults fills in a 14:00 to 18:00 window. toData turns the settings into a
 * SedentaryReminderData, with WatchPacketFactory converting between the day mask and day names.
 * Times are printed with SimpleDateFormat using simpleDatePattern in the English locale.
 */
package com.renretia.smartbuddy.model.child.sedentary;

import android.content.Context;

import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SedentaryReminder {

    public static final String simpleDatePattern = "";
    /**
     * Default values; of these, the constructor applies only sedentaryStatusDefault.
     */
    public static final int periodTimeDefault = 60;
    public static final int expectedStepDefault = 250;
    public static final boolean sedentaryStatusDefault = false;

    private boolean isOn;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    public boolean isOn() {
        return isOn;
    }

    private int periodTime;

    public void setOn(boolean on) {
        isOn = on;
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

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getPeriodTime() {
        return periodTime;
    }

    public void setPeriodTime(int periodTime) {
        this.periodTime = periodTime;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Day mask in the range 0 to 255: fromBytes and setDefaults both mask it with 0xFF, and in the
     * packet it shares byte 0 with the on flag.
     */
    private int dayOfWeek;

    public int getExpectedStep() {
        return expectedStep;
    }

    public void setExpectedStep(int expectedStep) {
        this.expectedStep = expectedStep;
    }

    private int expectedStep;

    /**
     * Formats the start time (or the end time when {@code start} is false) in upper case.
     */
    public String formatTime(boolean start) {
        int hour;
        int minute;
        if (start) {
            hour = startHour;
            minute = startMinute;
        } else {
            hour = endHour;
            minute = endMinute;
        }

        // Keeps today's date and replaces only the hour and minute; unlike formatClock, it does no
        // 12-to-00 rewrite.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        DateFormat df = new SimpleDateFormat(simpleDatePattern, Locale.ENGLISH);

        String res = df.format(calendar.getTime());
        return res.toUpperCase();
    }

    public String formatStartTime() {
        return formatClock(startHour, startMinute);
    }

    /**
     * Takes the integer part as hours and two decimals as minutes: 9.30 gives hour 9 and minute
     * 30, and rounding absorbs float error such as 0.3000002.
     */
    public String formatDecimalTime(float value) {
        int hour = (int) value;
        int minute = Math.round((value - hour) * 100);
        return formatClock(hour, minute);
    }

    private String formatClock(int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        DateFormat df = new SimpleDateFormat(simpleDatePattern, Locale.ENGLISH);
        String time = df.format(calendar.getTime()).toUpperCase();
        // When the trimmed text starts with 12, every 12 in it is replaced by 00.
        if (time.trim().startsWith("12") && time.endsWith(""))
            time = time.replace("12", "00");
        return time;
    }

    public String formatEndTime() {
        return formatClock(endHour, endMinute);
    }

    /**
     * Byte 0 is read as both the on flag, through WatchPacketFactory, and the day mask. Byte 1 is
     * the interval, bytes 2 to 5 are the start and end hour and minute, and bytes 6 to 9 are the
     * step count as a little-endian int. A null array, or one shorter than ten bytes, throws
     * inside the try, so null is returned.
     */
    public static SedentaryReminder fromBytes(byte[] bytes) {
        SedentaryReminder sedentaryReminder = new SedentaryReminder();
        // Placeholders that are overwritten below; on any failure the whole object is replaced by
        // null.
        sedentaryReminder.startHour = -1;
        sedentaryReminder.endHour = -1;
        sedentaryReminder.startMinute = -1;
        sedentaryReminder.endMinute = -1;
        try {
            sedentaryReminder.isOn = WatchPacketFactory.instance.isOn(Integer.valueOf(bytes[0]));
            // & 0xFF keeps the mask unsigned: byte 0x80 becomes 128, not -128.
            sedentaryReminder.dayOfWeek = bytes[0] & 0xFF;
            sedentaryReminder.periodTime = bytes[1] & 0xFF;
            // Hours and minutes are read as signed bytes, which gives the right value for anything
            // from 0 to 127.
            sedentaryReminder.startHour = bytes[2];
            sedentaryReminder.startMinute = bytes[3];
            sedentaryReminder.endHour = bytes[4];
            sedentaryReminder.endMinute = bytes[5];
            // Copies bytes 6 to 9 into a four-byte buffer. getInt(0) is an absolute read, so the
            // position left by put doesn't matter; FA 00 00 00 reads as 250.
            ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8).put(bytes, 6, 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            sedentaryReminder.expectedStep = buffer.getInt(0);
        } catch (Exception e) {
            sedentaryReminder = null;
        }
        return sedentaryReminder;
    }

    public SedentaryReminder() {
        isOn = sedentaryStatusDefault;
    }

    public SedentaryReminder(boolean isOn) {
        this.isOn = isOn;
    }

    /**
     * Resets to off with a 14:00 to 18:00 window; the context is used only to look up the default
     * days for the mask.
     */
    public void setDefaults(Context context, int periodTime, int expectedSteps) {
        isOn = sedentaryStatusDefault;
        startHour = 14;
        startMinute = 0;
        endHour = 18;
        endMinute = 0;
        // The mask is encoded together with the off flag and then masked to 0 to 255.
        dayOfWeek = WatchPacketFactory.instance.encodeRepeat(isOn, WatchPacketFactory.instance.defaultDays(context)) & 0xFF;
        this.periodTime = periodTime;
        this.expectedStep = expectedSteps;
    }

    /**
     * Builds the transfer form: steps, day names decoded from the mask, interval, and the start
     * and end times from formatTime; the status is Off when the reminder is off.
     */
    public SedentaryReminderData toData(Context context) {
        SedentaryReminderData data = new SedentaryReminderData();
        data.setSteps(expectedStep);
        data.setRepeat(WatchPacketFactory.instance.getDayNames(dayOfWeek, context));
        data.setInterval(periodTime);
        data.setStartTime(formatTime(true));
        data.setEndTime(formatTime(false));
        if (isOn) {
            data.setStatus("");
        } else {
            data.setStatus("Off");
        }
        return data;
    }

    public boolean isValidHour(int hour) {
        // Accepts 0 to 24 inclusive; isValidMinute below accepts 0 to 60 inclusive.
        return hour >= 0 && hour <= 24;
    }

    public boolean isValidMinute(int minute) {
        return minute >= 0 && minute <= 60;
    }
}
