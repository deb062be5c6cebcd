/*
 * Turns one raw watch packet into a heart-rate reading stored in Realm. The constructor unwraps
 * the packet with IncomingWatchPacket and reads the rate and a 4-byte timestamp from its payload.
 * It then derives an id from the child name and timestamp, keeps the whole packet as hex, and
 * picks a time-zone offset in minutes from the watch model.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.HexUtils;

import io.realm.RealmObject;
import io.realm.HeartRateSampleRealmProxyInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One heart-rate reading parsed from a watch packet and stored in Realm; the realmGet$/realmSet$
 * overrides are HeartRateSampleRealmProxyInterface accessors.
 */
public class HeartRateSample extends RealmObject implements HeartRateSampleRealmProxyInterface {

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
     * Payloads shorter than 15 bytes leave every field at its default, so hr is 0, hasHr returns
     * false and id stays null.
     */
    public HeartRateSample(byte[] newData, String childName, String model, int childId) {
        IncomingWatchPacket packet = new IncomingWatchPacket(newData);
        byte[] data = packet.getData();
        if (data.length >= 15) {
            // heart rate at byte 5, little-endian timestamp at bytes 1..4
            realmSet$hr(data[5] & 0xff);
            // The four bytes go into positions 0 to 3 of a zeroed 8-byte buffer, which is then
            // read as a little-endian long. The bytes therefore form the low half, and the result
            // is an unsigned 32-bit value; bytes 01 00 00 00 give 1.
            realmSet$timestamp(ByteBuffer.allocate(8)
                    .put(data, TIMESTAMP_INDEX, TIMESTAMP_LENGTH)
                    .order(ByteOrder.LITTLE_ENDIAN).
                            getLong(0));
            // The id is the md5 of the child name followed by the timestamp, so the same child and
            // second always give the same id. realmGet$timestamp() must already hold the timestamp set just above.
            realmSet$id(CommonUtils.md5(childName + realmGet$timestamp()));
            // The hex covers newData, the full packet, not just the unwrapped payload.
            realmSet$raw(HexUtils.bytesToHex(newData));
            // default offset in minutes (UTC+8)
            realmSet$tz(480);
            // A null model, or model "B01", keeps 480; any other model takes the phone's current
            // offset, so for example 28800 seconds becomes 480 minutes.
            if (model != null && !model.equals("B01")) {
                realmSet$tz(AppUtils.getInstance().getTimezoneOffsetSeconds() / 60);
            }
            realmSet$childId(Integer.valueOf(childId));
        }
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }


    public int getHr() {
        return realmGet$hr();
    }

    public int getTz() {
        return realmGet$tz();
    }

    public Integer getChildId() {
        return realmGet$childId();
    }

    public boolean hasHr() {
        return realmGet$hr() > 0;
    }

    @Override
    public void realmSet$hr(int i) {
        this.hr = i;
    }

    @Override
    public void realmSet$timestamp(long j) {
        this.timestamp = j;
    }

    @Override
    public void realmSet$childId(Integer num) {
        this.childId = num;
    }

    @Override
    public void realmSet$id(String str) {
        this.id = str;
    }

    @Override
    public void realmSet$tz(int i) {
        this.tz = i;
    }

    @Override
    public void realmSet$raw(String str) {
        this.raw = str;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public long realmGet$timestamp() {
        return this.timestamp;
    }

    @Override
    public int realmGet$hr() {
        return this.hr;
    }

    @Override
    public String realmGet$raw() {
        return this.raw;
    }

    @Override
    public int realmGet$tz() {
        return this.tz;
    }

    @Override
    public Integer realmGet$childId() {
        return this.childId;
    }
}
