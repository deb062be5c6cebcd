/*
 * Builds OutgoingWatchPacket messages for a watch. It also converts day-of-week selections to and
 * from the one-byte mask those packets carry: Monday to Saturday in bits 0 to 5, Sunday in bit 6
 * and an on flag in bit 7. encodeRepeat, encodeDayNames and defaultDays produce or feed that mask,
 * while toDays, describeDays, getDayNames and isOn read it back. Each packet method fills a byte
 * payload, writing multi-byte numbers little-endian, and pairs it with a one-byte command code.
 * The class keeps no fields besides the shared instance, so its methods can be called in any
 * order.
 */
package com.renretia.smartbuddy.utils;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.alarm.CheckableItem;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Packet factory for several types of encoded packets.
 */
public final class WatchPacketFactory {

    /**
     * Shared instance of the packet factory.
     */
    public static final WatchPacketFactory instance = new WatchPacketFactory();

    /**
     * Encodes the checked days into a repeat bit mask; returns 128 when fewer
     * than seven days are given.
     */
    public final int encodeRepeat(boolean isSnooze, ArrayList<CheckableItem> items) {
        // Starts at 128, so a list shorter than seven returns only the on bit. With seven or more
        // items, the nested loops gather them ordered by id 0 to 6. Ids outside that range are
        // dropped, and a repeated id is gathered more than once.
        int repeatValue = 128;
        ArrayList<CheckableItem> temp = new ArrayList<>();
        if (items.size() >= 7) {
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getId() == i) {
                        temp.add(items.get(j));
                    }
                }
            }
            // Reversing gives ids 6 down to 0. Moving the last entry (id 0, Sunday) to the front
            // then yields Sunday, Saturday, Friday down to Monday, the high-to-low bit order
            // toDays reads. temp.get(6) needs at least seven matched items, otherwise it throws
            // IndexOutOfBoundsException.
            Collections.reverse(temp);
            temp.add(0, temp.get(6));
            temp.remove(temp.size() - 1);
            // The leading 1 becomes the top bit. When isSnooze is false an extra 0 follows, so the
            // string has nine digits and the 1 lands in bit 8 instead of bit 7. Example: Monday to
            // Friday checked gives 10011111 = 159 with isSnooze true, and 100011111 = 287 with it
            // false.
            StringBuilder sb = new StringBuilder("1");
            if (!isSnooze) {
                sb.append("0");
            }
            for (int i = 0; i < temp.size(); i++) {
                if (temp.get(i).isChecked()) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
            }
            repeatValue = Integer.parseInt(sb.toString(), 2);
        }
        return repeatValue;
    }

    /**
     * Decodes a repeat bit mask into one item per day of the week.
     */
    public final ArrayList<CheckableItem> toDays(int value) {
        ArrayList<CheckableItem> items = new ArrayList<>();
        // 0 means no days and 128 only the on bit, so both give an empty list rather than seven
        // unchecked days. Bit 7 is not read. Example: 159 (10011111) checks ids 1 to 5, Monday to
        // Friday.
        if (value != 0 && value != 128) {
            items.add(new CheckableItem(0, "S", (value >> 6 & 1) == 1));
            items.add(new CheckableItem(1, "M", (value & 1) == 1));
            items.add(new CheckableItem(2, "T", (value >> 1 & 1) == 1));
            items.add(new CheckableItem(3, "W", (value >> 2 & 1) == 1));
            items.add(new CheckableItem(4, "T", (value >> 3 & 1) == 1));
            items.add(new CheckableItem(5, "F", (value >> 4 & 1) == 1));
            items.add(new CheckableItem(6, "S", (value >> 5 & 1) == 1));
        }
        return items;
    }

    /**
     * Reads bit 7, the top bit of an eight-bit mask, and treats a null index as off. Example: 159
     * gives true, 31 gives false.
     */
    public final boolean isOn(Integer index) {
        if (index == null) return false;
        return (((index >> 7) & (1)) == 1);
    }

    /**
     * Collects only the set days, Sunday first and then Monday to Saturday; the special cases
     * below compare ids in that order. No days gives an empty string. The localized every-day,
     * weekend and weekday labels need a non-null context, and without one those cases also return
     * an empty string.
     */
    public final String describeDays(int dayOfWeek, Context context) {
        ArrayList<CheckableItem> items = new ArrayList<>();
        if (dayOfWeek != 0 && dayOfWeek != 128) {
            if (((dayOfWeek >> 6) & (1)) == 1) {
                items.add(new CheckableItem(0, "Sun", true));
            }
            if (((dayOfWeek >> 0) & (1)) == 1) {
                items.add(new CheckableItem(1, "Mon", true));
            }
            if (((dayOfWeek >> 1) & (1)) == 1) {
                items.add(new CheckableItem(2, "Tue", true));
            }
            if (((dayOfWeek >> 2) & (1)) == 1) {
                items.add(new CheckableItem(3, "Wed", true));
            }
            if (((dayOfWeek >> 3) & (1)) == 1) {
                items.add(new CheckableItem(4, "Thu", true));
            }
            if (((dayOfWeek >> 4) & (1)) == 1) {
                items.add(new CheckableItem(5, "Fri", true));
            }
            if (((dayOfWeek >> 5) & (1)) == 1) {
                items.add(new CheckableItem(6, "Sat", true));
            }
        }
        if (items.size() <= 0) {
            return "";
        }
        if (items.size() == 7) {
            if (context != null)
                return context.getString(R.string.every_day);
            return "";
        }
        // Sunday is collected before Saturday, so a weekend mask always lists id 0 and then id 6.
        if (items.size() == 2 && items.get(0).getId() == 0 && items.get(1).getId() == 6) {
            if (context != null)
                return context.getString(R.string.weekend);
            return "";
        }

        if (items.size() == 5 && items.get(0).getId() == 1 && items.get(1).getId() == 2 && items.get(2).getId() == 3 && items.get(3).getId() == 4 && items.get(4).getId() == 5) {
            if (context != null)
                return context.getString(R.string.weekday);
            return "";
        }
        // Other sets are joined from their English three-letter titles. Example: Monday and
        // Wednesday build "Mon, Wed, " (10 chars). trim drops the final space and substring(0, 8)
        // drops the comma, giving "Mon, Wed".
        String str = "";
        for (CheckableItem item : items) {
            str += item.getTitle() + ", ";
        }
        if (str.length() > 2) {
            return str.trim().substring(0, str.length() - 2);
        }
        return str;
    }

    /**
     * Uses the same bit layout and Sunday-first order as describeDays, but returns each set day's
     * English short name with no grouping into labels. This is the form encodeDayNames accepts.
     */
    public final ArrayList<String> getDayNames(int dayOfWeek, Context context) {
        ArrayList<String> items = new ArrayList<>();
        if (dayOfWeek != 0 && dayOfWeek != 128) {
            if (((dayOfWeek >> 6) & (1)) == 1) {
                items.add("Sun");
            }
            if (((dayOfWeek >> 0) & (1)) == 1) {
                items.add("Mon");
            }
            if (((dayOfWeek >> 1) & (1)) == 1) {
                items.add("Tue");
            }
            if (((dayOfWeek >> 2) & (1)) == 1) {
                items.add("Wed");
            }
            if (((dayOfWeek >> 3) & (1)) == 1) {
                items.add("Thu");
            }
            if (((dayOfWeek >> 4) & (1)) == 1) {
                items.add("Fri");
            }
            if (((dayOfWeek >> 5) & (1)) == 1) {
                items.add("Sat");
            }
        }
        return items;
    }

    /**
     * Returns 0 for a null or empty list or a null context. The flag becomes bit 7, then Sunday
     * bit 6 and Saturday bit 5 down to Monday bit 0, matching toDays. Names are matched exactly,
     * so only the English three-letter forms count. Example: ["Mon", "Fri"] with isOn true gives
     * 10010001 = 145.
     */
    public final int encodeDayNames(ArrayList<String> days, boolean isOn, Context context) {
        int result = 0;
        if (days != null && days.size() > 0 && context != null) {
            StringBuilder sb;
            if (isOn) {
                sb = new StringBuilder("1");
            } else {
                sb = new StringBuilder("0");
            }
            if (days.contains("Sun")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Sat")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Fri")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Thu")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Wed")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Tue")) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            if (days.contains("Mon")) {
                sb.append(1);
            } else {
                sb.append(0);
            }

            result = Integer.parseInt(sb.toString(), 2);
        }
        return result;
    }

    /**
     * Factory method for creating packet, that set new alarm settings on
     * watch.
     */
    public final OutgoingWatchPacket alarmPacket(AlarmInfo info) {
        // Seven bytes under command 0x21. Each int is cast to a byte, so only its low eight bits
        // are sent. The day mask goes in byte 2, and byte 6 stays zero.
        byte[] payload = new byte[7];
        payload[0] = (byte) info.getAction();
        payload[1] = (byte) info.getIndex();
        payload[2] = (byte) info.getDayOfWeeks();
        payload[3] = (byte) info.getType();
        payload[4] = (byte) info.getHour();
        payload[5] = (byte) info.getMinute();
        Arrays.fill(payload, 6, payload.length, (byte) 0);
        return new OutgoingWatchPacket((byte) 0x21, payload);
    }

    /**
     * Factory method for creating packet, that set new info settings on
     * watch.
     */
    public final OutgoingWatchPacket infoPacket(SedentaryReminder info) {
        // Ten bytes under command 0x20. The day mask, the period and the start and end hour and
        // minute take one byte each, then the expected step count fills bytes 6 to 9.
        byte[] payload = new byte[10];
        payload[0] = (byte) info.getDayOfWeek();
        payload[1] = (byte) info.getPeriodTime();
        payload[2] = (byte) info.getStartHour();
        payload[3] = (byte) info.getStartMinute();
        payload[4] = (byte) info.getEndHour();
        payload[5] = (byte) info.getEndMinute();

        // putInt writes the int little-endian into the buffer's first four bytes, the only ones
        // copied. Example: 5000 (0x1388) becomes 88 13 00 00.
        ByteBuffer bb = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        bb.clear();
        byte[] raw = bb.putInt(info.getExpectedStep()).array();
        System.arraycopy(raw, 0, payload, 6, 4);

        Arrays.fill(payload, 10, payload.length, (byte) 0);
        return new OutgoingWatchPacket((byte) 0x20, payload);
    }

    /**
     * Factory method for creating packet, that request info settings from
     * watch.
     */
    public final OutgoingWatchPacket requestPacket() {
        // Uses the same command 0x20 as infoPacket but with an empty payload, so only the payload
        // length tells a request from an update.
        return new OutgoingWatchPacket((byte) 0x20, new byte[0]);
    }

    /**
     * Checks Monday to Friday and leaves both weekend days unchecked, with ids 0 to 6 as
     * encodeRepeat expects; passing this list to encodeRepeat with isSnooze true gives 159. Titles
     * come from localized resources, and a null context gives an empty list.
     */
    public final ArrayList<CheckableItem> defaultDays(Context context) {
        ArrayList<CheckableItem> items = new ArrayList<>();
        if (context != null) {
            items.add(new CheckableItem(0, context.getString(R.string.sun_short), false));
            items.add(new CheckableItem(1, context.getString(R.string.mon_short), true));
            items.add(new CheckableItem(2, context.getString(R.string.tue_short), true));
            items.add(new CheckableItem(3, context.getString(R.string.wed_short), true));
            items.add(new CheckableItem(4, context.getString(R.string.thu_short), true));
            items.add(new CheckableItem(5, context.getString(R.string.fri_short), true));
            items.add(new CheckableItem(6, context.getString(R.string.sat_short), false));
        }
        return items;
    }

    /**
     * Factory method for creating packet, that toggle on/off.
     */
    public final OutgoingWatchPacket switchPacket(Boolean switchOn) {
        // Unboxing a null switchOn throws NullPointerException. Byte 1 is always zero.
        byte[] payload = new byte[2];
        if (switchOn) {
            payload[0] = (byte) (1);
        } else {
            payload[0] = (byte) (0);
        }
        payload[1] = (byte) (0);
        return new OutgoingWatchPacket((byte) 0x30, payload);
    }

    /**
     * Factory method for creating packet, that update auto measure settings to watch.
     */
    public final OutgoingWatchPacket settingsPacket(AutoMeasureSettings settings, boolean fullSettings) {
        // Byte 0 selects the variant: 7 for a full update, 6 otherwise, the same 6 that starts
        // flagPacket's two-byte payload. A null isOn is sent as on (1). The times and the interval
        // are narrowed to one byte each.
        byte[] payload = new byte[7];
        if (fullSettings) {
            payload[0] = (byte) (7);
        } else {
            payload[0] = (byte) (6);
        }
        payload[1] = (byte) (settings.isOn() != null ? (settings.isOn() ? 1 : 0) : 1);
        payload[2] = (byte) (settings.getStartHour());
        payload[3] = (byte) (settings.getStartMinute());
        payload[4] = (byte) (settings.getEndHour());
        payload[5] = (byte) (settings.getEndMinute());
        payload[6] = (byte) (settings.getInterval());
        return new OutgoingWatchPacket((byte) 0x52, payload);
    }

    /**
     * Factory method for creating packet, that update default auto measure settings to watch.
     */
    public final OutgoingWatchPacket defaultSettingsPacket(AutoMeasureSettings settings) {
        // Always uses the full variant, so byte 0 is 7.
        return settingsPacket(settings, true);
    }

    /**
     * Factory method for creating packet, that update or disable flag for auto measure settings to watch.
     */
    public final OutgoingWatchPacket flagPacket(boolean on) {
        // Sends only variant byte 6 and the on flag, under the same command 0x52 as
        // settingsPacket.
        byte[] payload = new byte[2];
        payload[0] = (byte) (6);
        if (on) {
            payload[1] = (byte) (1);
        } else {
            payload[1] = (byte) (0);
        }
        return new OutgoingWatchPacket((byte) 0x52, payload);
    }

    /**
     * Single-byte payload under command 0x52: 1 here and 3 in disablePacket.
     */
    public final OutgoingWatchPacket enablePacket() {
        byte[] payload = new byte[1];
        payload[0] = (byte) (1);
        return new OutgoingWatchPacket((byte) 0x52, payload);
    }

    public final OutgoingWatchPacket disablePacket() {
        byte[] payload = new byte[1];
        payload[0] = (byte) (3);
        return new OutgoingWatchPacket((byte) 0x52, payload);
    }

    /**
     * Factory method for creating packet, that set current time on watch.
     */
    public final OutgoingWatchPacket timePacket(String model, boolean includeTime) {
        // Reads the current time in the device's default time zone. When includeTime is false the
        // calendar moves back one day, so the clock fields still hold the current time of day but
        // the date is the previous one. Calendar handles the month and year rollover.
        Calendar calendar = Calendar.getInstance();
        if (!includeTime) {
            calendar.add(Calendar.DATE, -1);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send January as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Only the first two bytes of the little-endian year are copied, low byte first, into
        // payload bytes 0 and 1.
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byte[] raw = bb.putInt(year).array();
        // A null model or "B01" gets 7 bytes and no time zone. Any other model gets 11 bytes, with
        // bytes 7 to 10 taken from the AppUtils offset array. The loop copies as many bytes as
        // that array holds, so it must hold at most four; a shorter array leaves trailing zeros.
        byte[] payload = new byte[7];
        if (model != null && !model.equals("B01")) {
            payload = new byte[11];
        }
        System.arraycopy(raw, 0, payload, 0, 2);
        payload[2] = (byte) (month);
        payload[3] = (byte) (day);
        payload[4] = (byte) (hour);
        payload[5] = (byte) (minute);
        payload[6] = (byte) (second);
        int containerIndex = 7;
        if (model != null && !model.equals("B01")) {
            byte[] timezoneBytes = AppUtils.getInstance().getTimezoneOffsetBytes();
            for (int i = 0; i < timezoneBytes.length; i++) {
                payload[containerIndex] = timezoneBytes[i];
                containerIndex++;
            }
        }
        return new OutgoingWatchPacket((byte) 0x04, payload);
    }

    /**
     * Factory method for creating packet, that set call reminder settings on
     * watch.
     */
    public final OutgoingWatchPacket reminderPacket(int callReminderSetting, int index, int originHour,
            int callingHour, int snoozeTimes) {
        // Thirteen bytes under command 0x03; bytes 8 to 12 stay zero.
        byte[] payload = new byte[13];

        // Setting 1 maps to 0 and 2 maps to 1. Any other value, including 0 or a negative, maps to
        // 2.
        if (callReminderSetting == 1) {
            payload[0] = (byte) (0);
        } else if (callReminderSetting == 2) {
            payload[0] = (byte) (1);
        } else {
            payload[0] = (byte) (2);
        }
        payload[1] = (byte) (index);
        // clear() resets the position, so each putInt writes at index 0 of the same backing array.
        // Only the low two bytes are copied, so each value is sent as a little-endian 16-bit
        // number and anything above 65535 loses its high bits. Example: callingHour 300 (0x012C)
        // becomes 2C 01.
        ByteBuffer bb = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        bb.clear();
        byte[] raw = bb.putInt(originHour).array();
        System.arraycopy(raw, 0, payload, 2, 2);

        bb.clear();
        raw = bb.putInt(callingHour).array();
        System.arraycopy(raw, 0, payload, 4, 2);

        bb.clear();
        raw = bb.putInt(snoozeTimes).array();
        System.arraycopy(raw, 0, payload, 6, 2);

        Arrays.fill(payload, 8, payload.length, (byte) 0);
        return new OutgoingWatchPacket((byte) 0x03, payload);
    }

    /**
     * Factory method for creating packet, that set nickname on watch.
     */
    public final OutgoingWatchPacket namePacket(String nickname) {
        // Truncation counts chars, but the copy below counts encoded bytes. The payload holds 9
        // bytes after the leading zero, so characters are dropped from the end until the
        // encoding fits. A null nickname throws here.
        if (nickname.length() > 8) {
            nickname = nickname.substring(0, 8);
        }
        byte[] payload = new byte[10];
        payload[0] = (byte) 0;
        // getBytes uses the platform default charset. Example: eight characters that each encode
        // to two bytes take 16 bytes, so four are removed, leaving 8 bytes in the 9 available.
        while (nickname.getBytes().length > payload.length - 1) {
            nickname = nickname.substring(0, nickname.length() - 1);
        }
        byte[] actualPayload = nickname.getBytes();
        System.arraycopy(actualPayload, 0, payload, 1, actualPayload.length);
        // Bytes after the name stay zero, so the payload is always 10 bytes and byte 0 is zero.
        Arrays.fill(payload, 1 + actualPayload.length, payload.length, (byte) 0);
        return new OutgoingWatchPacket((byte) 0x09, payload);
    }

    /**
     * Factory method for creating read packet.
     */
    public final OutgoingWatchPacket readPacket() {
        // Command 0x01 with an empty payload.
        return new OutgoingWatchPacket((byte) 0x01, new byte[0]);
    }

    /**
     * Uses the same values 1 and 3 as enablePacket and disablePacket, but under command 0x50.
     */
    public final OutgoingWatchPacket enableAltPacket() {
        byte[] payload = new byte[1];
        payload[0] = (byte) (1);
        return new OutgoingWatchPacket((byte) 0x50, payload);
    }

    public final OutgoingWatchPacket disableAltPacket() {
        byte[] payload = new byte[1];
        payload[0] = (byte) (3);
        return new OutgoingWatchPacket((byte) 0x50, payload);
    }

}
