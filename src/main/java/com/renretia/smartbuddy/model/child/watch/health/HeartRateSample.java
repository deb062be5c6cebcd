package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.HexUtils;

import io.realm.RealmObject;
import io.realm.i;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One heart-rate reading parsed from a watch packet and stored in Realm; the single-letter
 * overrides are interface i accessors.
 */
public class HeartRateSample extends RealmObject implements i {

    private static final int TIMESTAMP_INDEX = 1;
    private static final int TIMESTAMP_LENGTH = 4;

    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("hr")
    private int hr;
    @SerializedName("tz")
    private int tz;
    @SerializedName("raw")
    private String raw;

    private Integer childId;

    @SerializedName("id")
    private String id;

    public HeartRateSample() {

    }

    /**
     * Packets whose payload is shorter than 15 bytes leave every field at its default, so hr is 0
     * and hasHr() returns false.
     */
    public HeartRateSample(byte[] newData, String childName, String model, int childId) {
        IncomingWatchPacket packet = new IncomingWatchPacket(newData);
        byte[] data = packet.getData();
        if (data.length >= 15) {
            // heart rate at byte 5, little-endian timestamp at bytes 1..4
            a(data[5] & 0xff);
            // The 4 timestamp bytes go into positions 0 to 3 of an 8-byte buffer, and the upper
            // bytes stay zero. Read little-endian, that gives an unsigned 32-bit value, for
            // example bytes 01 00 00 00 give 1.
            a(ByteBuffer.allocate(8)
                    .put(data, TIMESTAMP_INDEX, TIMESTAMP_LENGTH)
                    .order(ByteOrder.LITTLE_ENDIAN).
                            getLong(0));
            // The id is the md5 of the child name followed by the timestamp, so the same child and
            // second always give the same id. f() must already hold the timestamp set just above.
            a(CommonUtils.md5(childName + f()));
            b(HexUtils.bytesToHex(newData));
            // default offset in minutes (UTC+8)
            b(480);
            // Only model "B01" keeps the fixed 480-minute offset; any other non-null model uses
            // the phone's current offset in minutes, for example 3600 seconds becomes 60. A null
            // model also keeps 480.
            if (model != null && !model.equals("B01")) {
                b(AppUtils.getInstance().getTimezoneOffsetSeconds() / 60);
            }
            a(Integer.valueOf(childId));
        }
    }

    public long getTimestamp() {
        return f();
    }


    public int getHr() {
        return g();
    }

    public int getTz() {
        return i();
    }

    /**
     * A zero or negative rate counts as no reading.
     */
    public boolean hasHr() {
        return g() > 0;
    }

    @Override
    public void a(int i) {
        this.hr = i;
    }

    @Override
    public void a(long j) {
        this.timestamp = j;
    }

    @Override
    public void a(Integer num) {
        this.childId = num;
    }

    @Override
    public void a(String str) {
        this.id = str;
    }

    @Override
    public void b(int i) {
        this.tz = i;
    }

    @Override
    public void b(String str) {
        this.raw = str;
    }

    @Override
    public String e() {
        return this.id;
    }

    @Override
    public long f() {
        return this.timestamp;
    }

    @Override
    public int g() {
        return this.hr;
    }

    @Override
    public String h() {
        return this.raw;
    }

    @Override
    public int i() {
        return this.tz;
    }

    @Override
    public Integer j() {
        return this.childId;
    }
}
