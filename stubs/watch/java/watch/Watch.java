// Stand-in for the child's watch, a Bluetooth LE device that these machines lack. It holds what a
// watch holds (name, address, model, firmware version, clock, nickname, personal data, alarms,
// sedentary reminder, raise-to-wake, heart-rate auto-measure) and answers each frame the app
// writes from that state, checking the frame with its own CRC. WatchHost carries it to the app
// under Robolectric. Frame: [00][command][length][data][CRC-16, poly 0x1021, seed 0, low byte first].
package watch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One watch. {@link #write} takes what the app wrote to a characteristic and gives back the
 * notifications the watch sends; the getters and setters are what a test reads off or puts on the
 * watch itself.
 */
public final class Watch {

    /** The data service: frames go to {@link #DATA_WRITE}, answers come back on {@link #DATA_NOTIFY}. */
    public static final UUID DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    static final int MAX_ALARMS = 10;
    private static final int OK = 0, REFUSED = 1;

    /** One notification: the characteristic it comes on and its value. */
    public static final class Notification {
        public final UUID characteristic;
        public final byte[] value;

        Notification(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /** An alarm as the watch keeps it; bit 7 of the days is the on flag, bits 0-6 Monday to Sunday. */
    public static final class Alarm {
        public final int index, days, type, hour, minute;

        Alarm(int index, int days, int type, int hour, int minute) {
            this.index = index;
            this.days = days;
            this.type = type;
            this.hour = hour;
            this.minute = minute;
        }

        public boolean isOn() {
            return (days & 0x80) != 0;
        }
    }

    public final String name, address, model;
    private final int[] version;
    private LocalDateTime clock;
    private int zoneSeconds;
    private String nickname = "";
    private int[] personal;
    private final Map<Integer, Alarm> alarms = new TreeMap<>();
    private byte[] sedentary;
    private boolean raiseToWake;
    private byte[] autoMeasure = {0, 6, 0, 22, 0, 10};

    /** A watch named model + "-" + serial, at this address, running this firmware ("1.0.2.3"; SM2: five parts). */
    public Watch(String model, String serial, String address, String firmware) {
        this.model = model;
        this.name = model + "-" + serial;
        this.address = address;
        this.version = Arrays.stream(firmware.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /** The notifications that answer a write of this value to this characteristic (none for others). */
    public synchronized List<Notification> write(UUID characteristic, byte[] value) {
        List<Notification> out = new ArrayList<>();
        if (DATA_WRITE.equals(characteristic)) {
            for (byte[] data : answer(value)) {
                out.add(new Notification(DATA_NOTIFY, frame(value[1], data)));
            }
        }
        return out;
    }

    /** The data of each answer frame to one command frame; none when the frame names no command. */
    private List<byte[]> answer(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame == null || frame.length < 5) {
            return out;
        }
        int length = frame[2] & 0xff;
        boolean intact = frame[0] == 0 && frame.length == length + 5
                && crc16(frame, length + 3) == ((frame[length + 3] & 0xff) | (frame[length + 4] & 0xff) << 8);
        byte[] d = intact ? Arrays.copyOfRange(frame, 3, 3 + length) : null;
        switch (frame[1]) {
            case 0x01:
                out.add(intact && length == 0 ? versionData() : status(REFUSED));
                break;
            case 0x03:
                out.add(status(intact && length == 13 && applyPersonal(d) ? OK : REFUSED));
                break;
            case 0x04:
                out.add(status(intact && (length == 7 || length == 11) && applyClock(d) ? OK : REFUSED));
                break;
            case 0x09:
                out.add(status(intact && length == 10 && d[0] == 0 && applyNickname(d) ? OK : REFUSED));
                break;
            case 0x20:
                if (intact && length == 0) {
                    out.add(sedentary == null ? status(OK) : sedentary.clone());
                } else {
                    out.add(status(intact && length == 10 && applySedentary(d) ? OK : REFUSED));
                }
                break;
            case 0x21:
                alarmCommand(intact ? d : null, frame.length > 3 ? frame[3] : 0, out);
                break;
            case 0x30:
                if (intact && length == 2 && (d[0] & 0xff) <= 1) {
                    raiseToWake = d[0] == 1;
                    out.add(status(OK));
                } else {
                    out.add(status(REFUSED));
                }
                break;
            case 0x52:
                boolean done = intact && length == 7 && d[0] == 7 && applyAutoMeasure(d);
                out.add(new byte[]{frame.length > 3 ? frame[3] : 0, (byte) (done ? OK : REFUSED)});
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * 0x21: [0] lists the alarms (one 7-byte frame each, then a 3-byte end frame), [1] clears them;
     * 7 bytes [action, index, days, type, hour, minute, 0] add (lowest free index), edit or delete
     * one, answered [7, action, status].
     */
    private void alarmCommand(byte[] d, byte action, List<byte[]> out) {
        if (d != null && d.length == 1 && (d[0] == 0 || d[0] == 1)) {
            if (d[0] == 1) {
                alarms.clear();
            } else {
                for (Alarm a : alarms.values()) {
                    out.add(new byte[]{0, (byte) a.index, (byte) a.days, (byte) a.type, (byte) a.hour, (byte) a.minute, 0});
                }
            }
            out.add(new byte[]{d[0], (byte) alarms.size(), OK});
            return;
        }
        boolean done = false;
        if (d != null && d.length == 7 && validTime(d[4], d[5])) {
            int index = d[1] & 0xff;
            if (d[0] == 0 && alarms.size() < MAX_ALARMS) {
                for (index = 1; alarms.containsKey(index); index++) {
                    // the lowest free index
                }
                done = true;
            } else if (d[0] == 1 || d[0] == 2) {
                done = alarms.containsKey(index);
            }
            if (done && d[0] == 2) {
                alarms.remove(index);
            } else if (done) {
                alarms.put(index, new Alarm(index, d[2] & 0xff, d[3], d[4], d[5]));
            }
        }
        out.add(new byte[]{7, action, (byte) (done ? OK : REFUSED)});
    }

    /** 0x01: ten bytes, the version at 4.5.6.7, or 4.5.6.8.9 on an SM2. */
    private byte[] versionData() {
        byte[] d = new byte[10];
        int[] at = "SM2".equals(model) ? new int[]{4, 5, 6, 8, 9} : new int[]{4, 5, 6, 7};
        for (int i = 0; i < at.length && i < version.length; i++) {
            d[at[i]] = (byte) version[i];
        }
        return d;
    }

    /** 0x04: year (LE16), month, day, hour, minute, second, then the time zone in seconds (LE32) but on B01. */
    private boolean applyClock(byte[] d) {
        try {
            clock = LocalDateTime.of((d[0] & 0xff) | (d[1] & 0xff) << 8, d[2], d[3], d[4], d[5], d[6]);
        } catch (DateTimeException e) {
            return false;
        }
        zoneSeconds = d.length == 11 ? ByteBuffer.wrap(d, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        return true;
    }

    /** 0x09: [0, name of at most 8 bytes, zero padded]. */
    private boolean applyNickname(byte[] d) {
        int end = 1;
        while (end < d.length && d[end] != 0) {
            end++;
        }
        if (end > 9) {
            return false;
        }
        nickname = new String(d, 1, end - 1, Charset.defaultCharset());
        return true;
    }

    /** 0x03: gender (0 boy, 1 girl, 2 other), age, height cm (LE16), weight kg x 100 (LE16), stride cm (LE16). */
    private boolean applyPersonal(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int[] p = {d[0], d[1], b.getShort(2) & 0xffff, b.getShort(4) & 0xffff, b.getShort(6) & 0xffff};
        if (p[0] < 0 || p[0] > 2 || p[1] <= 0 || p[2] == 0 || p[3] == 0 || p[4] == 0) {
            return false;
        }
        personal = p;
        return true;
    }

    /** 0x20: days (on flag at bit 7), period minutes, start h:m, end h:m, steps (LE32). */
    private boolean applySedentary(byte[] d) {
        if (!validTime(d[2], d[3]) || !validTime(d[4], d[5]) || (d[1] & 0xff) == 0) {
            return false;
        }
        sedentary = d.clone();
        return true;
    }

    /** 0x52 subcommand 7: on, start h:m, end h:m, interval minutes. */
    private boolean applyAutoMeasure(byte[] d) {
        if ((d[1] & 0xff) > 1 || !validTime(d[2], d[3]) || !validTime(d[4], d[5]) || d[6] <= 0) {
            return false;
        }
        autoMeasure = Arrays.copyOfRange(d, 1, 7);
        return true;
    }

    private static boolean validTime(byte hour, byte minute) {
        return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) status};
    }

    private static byte[] frame(byte command, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[1] = command;
        f[2] = (byte) data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        int crc = crc16(f, data.length + 3);
        f[data.length + 3] = (byte) crc;
        f[data.length + 4] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16 with polynomial 0x1021 and seed 0 over the first count bytes, most significant bit first. */
    static int crc16(byte[] bytes, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    // ---- what a test reads off the watch or puts on it ----

    /** The time the watch was last set to (it does not run on here); null before it was set. */
    public synchronized LocalDateTime clock() {
        return clock;
    }

    public synchronized int zoneSeconds() {
        return zoneSeconds;
    }

    public synchronized String nickname() {
        return nickname;
    }

    /** {gender, age, height cm, weight kg x 100, stride cm}, or null before they were set. */
    public synchronized int[] personalData() {
        return personal == null ? null : personal.clone();
    }

    public synchronized List<Alarm> alarms() {
        return new ArrayList<>(alarms.values());
    }

    /** The sedentary reminder as sent with 0x20 (10 bytes), or null when the watch holds none. */
    public synchronized byte[] sedentary() {
        return sedentary == null ? null : sedentary.clone();
    }

    public synchronized void setSedentary(int days, int periodMinutes, int startHour, int startMinute, int endHour,
            int endMinute, int steps) {
        ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) days).put((byte) periodMinutes).put((byte) startHour).put((byte) startMinute)
                .put((byte) endHour).put((byte) endMinute).putInt(steps);
        sedentary = b.array();
    }

    public synchronized boolean raiseToWake() {
        return raiseToWake;
    }

    /** {on, start hour, start minute, end hour, end minute, interval}. */
    public synchronized int[] autoMeasure() {
        int[] a = new int[autoMeasure.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = autoMeasure[i];
        }
        return a;
    }
}
