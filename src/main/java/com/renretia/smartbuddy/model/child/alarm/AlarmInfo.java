/*
 * Represents one watch alarm in numeric form. It can be decoded from a packet by fromBytes, passed
 * between Android components as a Parcelable, and converted to and from the text-based AlarmData.
 * dayOfWeeks keeps the repeat days in its low bits and shares its byte with the on flag.
 * isDuplicateOf (an identical set of days) and conflictsWith (any shared day) are two clash checks
 * of different strictness.
 */
package com.renretia.smartbuddy.model.child.alarm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlarmInfo implements Parcelable, Cloneable {


    /**
     * Type codes as stored in the packet's type byte. MEDICINE_TYPE and MEETING_TYPE, along with
     * CUSTOM_TYPE and NOPE_TYPE, have no label in getTypeLabel and fall to its default branch.
     */
    public static final byte CUSTOM_TYPE = -1;
    public static final byte SPORT_TYPE = 0;
    public static final byte SLEEP_TYPE = 1;
    public static final byte EAT_TYPE = 2;
    private static final byte MEDICINE_TYPE = 3;
    public static final byte WAKE_UP_TYPE = 4;
    private static final byte MEETING_TYPE = 5;
    /**
     * Marks an alarm with no type chosen yet; only the no-argument constructor assigns it.
     */
    public static final int NOPE_TYPE = -2;

    /**
     * Values stored in action; conflictsWith uses MODIFY to skip the alarm's own slot.
     */
    public static final int ADD = 0x00;
    public static final int MODIFY = 0x01;
    public static final int DELETE = 0x02;

    /**
     * Shared by formatTime and AlarmData.applyTime, so writing and parsing use the same time
     * layout.
     */
    public static final String simpleDatePattern = "HH:mm";

    private int action;
    private int index;
    private int hour;
    private int minute;
    private int dayOfWeeks;

    private boolean isOn;
    private int type;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Same time and repeat days (bit 7, the on flag, aside); when an alarm is edited (mode 1) it
     * does not count against its own slot.
     */
    public boolean isDuplicateOf(AlarmInfo other, int mode) {
        // Example: 07:00 with dayOfWeeks 0x83 against 07:00 with 0x03 in mode 0 counts as a
        // duplicate, because both reduce to 0x03 under the mask.
        return (mode == 0 || index != other.getIndex())
                && hour == other.getHour() && minute == other.getMinute()
                && (dayOfWeeks & 0x7f) == (other.getDayOfWeeks() & 0x7f);
    }

    public int getDayOfWeeks() {
        return dayOfWeeks;
    }

    public void setDayOfWeeks(int dayOfWeeks) {
        this.dayOfWeeks = dayOfWeeks;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }


    public int getType() {
        return type;
    }

    /**
     * A null context yields fixed English text, so labels work without resources. NOPE_TYPE,
     * CUSTOM_TYPE and the two private types all give the no_data text, so parseTypeLabel cannot
     * tell them apart afterwards.
     */
    public String getTypeLabel(Context context) {
        switch (type) {
            case AlarmInfo.SPORT_TYPE:
                return context != null ? context.getString(R.string.exercise) : "Exercise";
            case AlarmInfo.EAT_TYPE:
                return context != null ? context.getString(R.string.meal) : "Meal";
            case AlarmInfo.SLEEP_TYPE:
                return context != null ? context.getString(R.string.sleep) : "Sleep";
            case AlarmInfo.WAKE_UP_TYPE:
                return context != null ? context.getString(R.string.alarm) : "Alarm";
            default:
                return context != null ? context.getString(R.string.no_data) : "--";
        }
    }

    /**
     * Needs a non-null context and labelString. The comparison ignores case but uses the current
     * locale's strings, so a label saved under another language falls through to CUSTOM_TYPE.
     */
    public int parseTypeLabel(Context context, String labelString) {
        if (labelString.equalsIgnoreCase(context.getString(R.string.exercise))) {
            return AlarmInfo.SPORT_TYPE;
        } else if (labelString.equalsIgnoreCase(context.getString(R.string.sleep))) {
            return AlarmInfo.SLEEP_TYPE;
        } else if (labelString.equalsIgnoreCase(context.getString(R.string.meal))) {
            return AlarmInfo.EAT_TYPE;
        } else if (labelString.equalsIgnoreCase(context.getString(R.string.alarm))) {
            return AlarmInfo.WAKE_UP_TYPE;
        }
        return AlarmInfo.CUSTOM_TYPE;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets only hour and minute on today's calendar before formatting, e.g. hour 7, minute 5 gives
     * "07:05". Calendar is lenient by default, so hour 25 rolls over and prints "01".
     */
    private String formatTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        SimpleDateFormat dateFormat = new SimpleDateFormat(simpleDatePattern, Locale.ENGLISH);
        return dateFormat.format(calendar.getTime()).toUpperCase();
    }


    /**
     * Expects at least six bytes: action, index, days with the on flag, type, hour and minute. A
     * shorter array throws ArrayIndexOutOfBoundsException. Only dayOfWeeks is masked to 0..255;
     * for example, 0x81 becomes 129, while isOn receives the signed value -127. The other fields
     * keep Java's signed byte values.
     */
    public final void fromBytes(byte[] data) {
        isOn = WatchPacketFactory.instance.isOn((int) data[2]);
        action = data[0];
        index = data[1];
        dayOfWeeks = data[2] & 0xff;
        type = data[3];
        hour = data[4];
        minute = data[5];
    }

    /**
     * A shallow copy is enough because every field is a primitive, so the clone shares no state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Default for a new alarm: ADD action, no type, switched on.
     */
    public AlarmInfo() {
        this.action = ADD;
        this.type = NOPE_TYPE;
        this.isOn = true;
    }

    /**
     * Only isOn is set, so action stays 0 (ADD) and type stays 0 (SPORT_TYPE) until assigned.
     */
    public AlarmInfo(boolean isOn) {
        this.isOn = isOn;
    }

    /**
     * Reverses AlarmData.toAlarmInfo. The full dayOfWeeks, including the on bit, is passed to
     * getDayNames.
     */
    public AlarmData toAlarmData(Context context) {
        AlarmData data = new AlarmData();
        data.setIndex(index);
        data.setRepeat(WatchPacketFactory.instance.getDayNames(dayOfWeeks, context));
        data.setType(getTypeLabel(context));
        data.setTime(formatTime());
        if (isOn) {
            data.setStatus(AlarmData.ON);
        } else {
            data.setStatus(AlarmData.OFF);
        }
        return data;
    }

    /**
     * Compares every field except action, and compares the full dayOfWeeks including the on bit,
     * unlike isDuplicateOf. A null argument throws NullPointerException.
     */
    public boolean equalsAlarm(AlarmInfo alarmInfo) {
        return index == alarmInfo.getIndex()
                && hour == alarmInfo.getHour()
                && minute == alarmInfo.getMinute()
                && dayOfWeeks == alarmInfo.getDayOfWeeks()
                && type == alarmInfo.getType()
                && isOn == alarmInfo.isOn;
    }


    private boolean sameTime(AlarmInfo alarm) {
        return hour == alarm.getHour() && minute == alarm.getMinute();
    }

    /**
     * Returns true at the first day checked in both lists, so Mon+Wed against Wed+Fri matches on
     * Wed. Two alarms with no days checked, or lists of different length, give false.
     */
    private boolean sameDays(AlarmInfo alarm) {
        ArrayList<CheckableItem> days = WatchPacketFactory.instance.toDays(dayOfWeeks);
        ArrayList<CheckableItem> daysToCompare = WatchPacketFactory.instance.toDays(alarm.dayOfWeeks);
        if (days.size() == daysToCompare.size()) {
            for (int i = 0; i < days.size(); i++) {
                if (days.get(i).isChecked() == daysToCompare.get(i).isChecked()) {
                    if (days.get(i).isChecked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When modifying, an alarm with the same index is the one being edited and is skipped.
     * Otherwise a clash needs the same hour and minute and at least one shared day.
     */
    public boolean conflictsWith(AlarmInfo alarm, int action) {
        if (action == MODIFY && this.index == alarm.index) {
            return false;
        } else {
            return sameTime(alarm) && sameDays(alarm);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field; a field added to one
        // side must be added to the other in the same position.
        dest.writeInt(action);
        dest.writeInt(index);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(dayOfWeeks);
        dest.writeByte((byte) (isOn ? 1 : 0));
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected AlarmInfo(Parcel in) {
        action = in.readInt();
        index = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        dayOfWeeks = in.readInt();
        // isOn travels as a single byte, and any non-zero value reads back as true.
        isOn = in.readByte() != 0;
        type = in.readInt();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild AlarmInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<AlarmInfo> CREATOR = new Creator<AlarmInfo>() {
        @Override
        public AlarmInfo createFromParcel(Parcel in) {
            return new AlarmInfo(in);
        }

        @Override
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };
}
