// Stand-in for the child's watch, a Bluetooth LE device that these machines lack. It holds what a
// watch holds (name, address, model, firmware version, clock, nickname, personal data, alarms,
// sedentary reminder, raise-to-wake, heart-rate auto-measure) and answers each frame the app
// writes from that state, checking the frame with its own CRC. It takes a firmware image the way
// its model is updated (OAD on an SM2, the update mode of the others), checks what it receives and
// restarts on a whole image with that image's version. WatchHost carries it to the app under
// Robolectric. Frame: [00][command][length][data][CRC-16, poly 0x1021, seed 0, low byte first].
package watch;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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

    /** OAD, the update of an SM2: the image header to the identity, blocks to ffc2, steps to the control point. */
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTITY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID OAD_CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    /** The update of the other watches: commands (and answers) on ff01, image lines to ff02 in update mode. */
    public static final UUID OTA_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_COMMAND = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    static final int MAX_ALARMS = 10;
    private static final int OK = 0, REFUSED = 1;
    /** The bytes of one OAD block write, its 4-byte number included; the 76-byte header every OAD image starts with. */
    private static final int OAD_BLOCK_SIZE = 64, OAD_HEADER_LENGTH = 76;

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

    /** One block of an image in update mode: where it goes, its length and the bytes received. */
    private static final class Block {
        final long address;
        final int length;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Block(long address, int length) {
            this.address = address;
            this.length = length;
        }
    }

    public final String name, address, model;
    /** Where and as what the watch advertises in update mode: its address + 1 and its update name. */
    public final String updateAddress, updateName;
    private int[] version;
    private boolean updateMode, restart;
    private byte[] oadHeader;
    private final ByteArrayOutputStream oadImage = new ByteArrayOutputStream();
    private int announcedBlocks;
    private boolean imageBroken;
    private final List<Block> blocks = new ArrayList<>();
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
        this(model, serial, address, firmware, null);
    }

    /** A watch that advertises as updateName in update mode (the hardware version its model's settings name; null: none). */
    public Watch(String model, String serial, String address, String firmware, String updateName) {
        this.model = model;
        this.name = model + "-" + serial;
        this.address = address;
        this.version = Arrays.stream(firmware.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int last = address.lastIndexOf(':') + 1;
        this.updateAddress = address.substring(0, last) + String.format("%02X", (Integer.parseInt(address.substring(last), 16) + 1) & 0xff);
        this.updateName = updateName;
    }

    /** The watch's services and their characteristics: in update mode the update service alone. */
    public synchronized Map<UUID, UUID[]> services() {
        Map<UUID, UUID[]> services = new LinkedHashMap<>();
        if (updateMode) {
            services.put(OTA_SERVICE, new UUID[]{OTA_COMMAND, OTA_DATA});
            return services;
        }
        services.put(DATA_SERVICE, new UUID[]{DATA_WRITE, DATA_NOTIFY});
        if ("SM2".equals(model)) {
            services.put(OAD_SERVICE, new UUID[]{OAD_IDENTITY, OAD_BLOCK, OAD_CONTROL});
        } else {
            services.put(OTA_SERVICE, new UUID[]{OTA_COMMAND});
        }
        return services;
    }

    /** The address the watch advertises and takes connections at now. */
    public synchronized String currentAddress() {
        return updateMode ? updateAddress : address;
    }

    /** The notifications that answer a write of this value to this characteristic (none for others). */
    public synchronized List<Notification> write(UUID characteristic, byte[] value) {
        List<Notification> out = new ArrayList<>();
        if (DATA_WRITE.equals(characteristic) && !updateMode) {
            for (byte[] data : answer(value)) {
                out.add(new Notification(DATA_NOTIFY, frame(value[1], data)));
            }
        } else if (value != null && Arrays.asList(OAD_IDENTITY, OAD_BLOCK, OAD_CONTROL).contains(characteristic)) {
            oad(characteristic, value, out);
        } else if (value != null && (OTA_COMMAND.equals(characteristic) || OTA_DATA.equals(characteristic))) {
            ota(characteristic, value, out);
        }
        return out;
    }

    /** True once after a write that restarted the watch (its link drops; it comes back as it now is). */
    public synchronized boolean takeRestart() {
        boolean restarted = restart;
        restart = false;
        return restarted;
    }

    /**
     * OAD: [01] on the control point asks the block size; the 22-byte image header on the identity
     * (id 8, versions 2, image info 4, image length LE32, software version 4) is taken when the
     * image can hold its 76-byte header; [03] starts: the watch asks for each block by number
     * ([12, 00, number LE32]) until it holds the image's length, then says [12, 0E]; [04] enables
     * the image when it is whole and starts with the header sent: [04, 00], and the watch restarts
     * on the header's version.
     */
    private void oad(UUID characteristic, byte[] v, List<Notification> out) {
        if (OAD_IDENTITY.equals(characteristic)) {
            oadHeader = v.length == 22 && le32(v, 14) >= OAD_HEADER_LENGTH ? v.clone() : null;
            oadImage.reset();
            out.add(new Notification(OAD_IDENTITY, status(oadHeader != null ? OK : REFUSED)));
        } else if (OAD_CONTROL.equals(characteristic) && Arrays.equals(v, new byte[]{1})) {
            out.add(new Notification(OAD_CONTROL, new byte[]{1, OAD_BLOCK_SIZE, 0}));
        } else if (OAD_CONTROL.equals(characteristic) && Arrays.equals(v, new byte[]{3}) && oadHeader != null) {
            out.add(blockRequest(0));
        } else if (OAD_CONTROL.equals(characteristic) && Arrays.equals(v, new byte[]{4})) {
            byte[] image = oadImage.toByteArray();
            boolean whole = oadHeader != null && image.length == le32(oadHeader, 14)
                    && Arrays.equals(Arrays.copyOfRange(image, 0, 8), Arrays.copyOfRange(oadHeader, 0, 8))
                    && Arrays.equals(Arrays.copyOfRange(image, 24, 28), Arrays.copyOfRange(oadHeader, 14, 18))
                    && Arrays.equals(Arrays.copyOfRange(image, 32, 36), Arrays.copyOfRange(oadHeader, 18, 22));
            out.add(new Notification(OAD_CONTROL, new byte[]{4, (byte) (whole ? OK : REFUSED)}));
            if (whole) {
                restartOn(Arrays.copyOfRange(oadHeader, 18, 22));
            }
        } else if (OAD_BLOCK.equals(characteristic) && oadHeader != null) {
            int number = oadImage.size() / (OAD_BLOCK_SIZE - 4), left = le32(oadHeader, 14) - oadImage.size();
            if (v.length < 4 || le32(v, 0) != number || v.length - 4 != Math.min(OAD_BLOCK_SIZE - 4, left)) {
                out.add(new Notification(OAD_CONTROL, new byte[]{0x12, REFUSED}));
                return;
            }
            oadImage.write(v, 4, v.length - 4);
            out.add(left == v.length - 4 ? new Notification(OAD_CONTROL, new byte[]{0x12, 0x0E}) : blockRequest(number + 1));
        }
    }

    private static Notification blockRequest(int number) {
        return new Notification(OAD_CONTROL, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x12).put((byte) 0).putInt(number).array());
    }

    /**
     * The update mode of the other watches: "0102" on the command restarts the watch in update mode.
     * There "01" + block count + "00" announces the image; each block comes to the data
     * characteristic as [02, address BE32, length BE32], then lines until it holds its length;
     * "04" ends it: with the announced blocks whole, at rising addresses that do not overlap, the
     * watch answers [04] and restarts on the image (its version: the image's first four bytes),
     * else it answers [FF] and stays in update mode.
     */
    private void ota(UUID characteristic, byte[] v, List<Notification> out) {
        boolean command = OTA_COMMAND.equals(characteristic);
        if (!updateMode) {
            if (command && Arrays.equals(v, new byte[]{1, 2})) {
                updateMode = true;
                restart = true;
            }
        } else if (command && v.length >= 3 && v[0] == 1) {
            announcedBlocks = new BigInteger(1, Arrays.copyOfRange(v, 1, v.length - 1)).intValue();
            blocks.clear();
            imageBroken = false;
        } else if (command && Arrays.equals(v, new byte[]{4})) {
            boolean whole = !imageBroken && announcedBlocks > 0 && blocks.size() == announcedBlocks && blocks.get(0).length >= 4;
            for (int i = 0; whole && i < blocks.size(); i++) {
                whole = blocks.get(i).data.size() == blocks.get(i).length
                        && (i == 0 || blocks.get(i).address >= blocks.get(i - 1).address + blocks.get(i - 1).length);
            }
            out.add(new Notification(OTA_COMMAND, new byte[]{(byte) (whole ? 4 : 0xFF)}));
            if (whole) {
                updateMode = false;
                restartOn(Arrays.copyOf(blocks.get(0).data.toByteArray(), 4));
            }
        } else if (!command) {
            Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
            if (last == null || last.data.size() == last.length) {
                ByteBuffer b = ByteBuffer.wrap(v);
                if (v.length == 9 && v[0] == 2) {
                    blocks.add(new Block(b.getInt(1) & 0xffffffffL, b.getInt(5)));
                } else {
                    imageBroken = true;
                }
            } else if (v.length > last.length - last.data.size()) {
                imageBroken = true;
            } else {
                last.data.write(v, 0, v.length);
            }
        }
    }

    /** Restarts on a new image: its version from the image's four version bytes. */
    private void restartOn(byte[] newVersion) {
        version = new int[newVersion.length];
        for (int i = 0; i < newVersion.length; i++) {
            version[i] = newVersion[i] & 0xff;
        }
        restart = true;
    }

    private static int le32(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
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

    /** The firmware version the watch runs ("1.3.0.0"). */
    public synchronized String firmware() {
        return Arrays.stream(version).mapToObj(String::valueOf).collect(java.util.stream.Collectors.joining("."));
    }

    /** True while the watch waits in update mode for an image. */
    public synchronized boolean inUpdateMode() {
        return updateMode;
    }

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
