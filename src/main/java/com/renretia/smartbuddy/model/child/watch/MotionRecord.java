/*
 * Decodes one watch motion packet into a Realm-stored record. parseRecord wraps the bytes in
 * IncomingWatchPacket and rejects unknown movement types. It reads steps, calories and timestamp
 * as unsigned little-endian numbers at fixed offsets of the packet data, builds an id from uuid
 * and timestamp, keeps the packet as hex and picks a timezone offset in minutes. It fills this
 * instance through its realmSet$ accessors and returns it.
 */
package com.renretia.smartbuddy.model.child.watch;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.HexUtils;

import io.realm.RealmObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Realm-backed motion record. The realmGet$/realmSet$ methods are the accessor interface that
 * Realm uses for each field.
 */
public class MotionRecord
        extends RealmObject
        implements io.realm.MotionRecordRealmProxyInterface {

    /**
     * Data-type values for byte 0 of the packet data; parseRecord does not check that byte.
     */
    public static final int CURRENT_TYPE = 0x00;
    public static final int HISTORY_TYPE = 0x01;
    public static final int NUMBER_RECORD_TYPE = 0x02;
    public static final int DELETE_TYPE = 0x03;
    /**
     * Movement types for byte 1, the only values parseRecord accepts. OTHER_TYPE shares 0x00 with
     * CURRENT_TYPE but describes a different byte.
     */
    public static final int OTHER_TYPE = 0x00;
    public static final int WALK_TYPE = 0x01;
    public static final int RUNNING_TYPE = 0x02;
    /**
     * Offsets into the packet data: steps at bytes 2 to 4, calories 5 to 8, timestamp 9 to 12,
     * number 13 to 14.
     */
    public static final int NUMBER_INDEX = 13;
    public static final int NUMBER_LENGTH = 2;
    public static final int TIMESTAMP_INDEX = 9;
    public static final int TIMESTAMP_LENGTH = 4;
    public static final int STEPS_INDEX = 2;
    public static final int STEPS_LENGTH = 3;
    public static final int CALORIES_INDEX = 5;
    public static final int CALORIES_LENGTH = 4;
    public static final int DATA_TYPE_INDEX = 0;
    public static final int DATA_TYPE_LENGTH = 1;
    public static final int MOVEMENT_TYPE_INDEX = 1;
    public static final int MOVEMENT_TYPE_LENGTH = 1;

    /**
     * Offset in minutes that replaces the device offset for B01 or unnamed models.
     */
    public static final int DEFAULT_TZ = 480;

    private String id;
    private long timestamp;
    private int type;
    @SerializedName("steps")
    private long numberOfSteps;
    private long calories;
    private String raw;
    private int tz;
    private Integer childId;

    public MotionRecord() {
    }

    /**
     * Reads data bytes up to index 12, so shorter data makes ByteBuffer.put throw
     * IndexOutOfBoundsException. An unknown movement type returns null without changing any field.
     */
    public MotionRecord parseRecord(byte[] bytes, String uuid,
                                    String modelName, int childId) {
        IncomingWatchPacket packet = new IncomingWatchPacket(bytes);

        // Movement type
        byte movementType = packet.getData()[1];
        if (movementType == OTHER_TYPE
        || movementType == WALK_TYPE
        || movementType == RUNNING_TYPE) {
        } else {
            return null;
        }
        byte[] steps;
        // The zeroed buffer gets three bytes at positions 0 to 2; read little-endian they become
        // the low bytes and the rest stay zero, so the value is unsigned. For example 10 27 00
        // (hex) gives 0x002710, 10000 steps.
        steps = ByteBuffer.allocate(8).put(
                packet.getData(), STEPS_INDEX, STEPS_LENGTH).order(ByteOrder.LITTLE_ENDIAN).array();
        long step = ByteBuffer.wrap(steps).order(ByteOrder.LITTLE_ENDIAN).getLong();

        byte[] calories;
        calories = ByteBuffer.allocate(8).put(
                packet.getData(), CALORIES_INDEX, CALORIES_LENGTH).order(ByteOrder.LITTLE_ENDIAN).array();
        long calo = ByteBuffer.wrap(calories).order(ByteOrder.LITTLE_ENDIAN).getLong();

        //Timestamp
        byte[] timestamp;
        timestamp = ByteBuffer.allocate(8).put(
                packet.getData(), TIMESTAMP_INDEX, TIMESTAMP_LENGTH).order(ByteOrder.LITTLE_ENDIAN).array();
        long timestampLong = ByteBuffer.wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getLong();

        // The id depends only on uuid and the decimal timestamp, so two packets with the same uuid
        // and timestamp share an id.
        String id = CommonUtils.md5(uuid+timestampLong);
        String raw = HexUtils.bytesToHex(bytes);

        // Integer division truncates to whole minutes, e.g. 19800 seconds gives 330.
        int tz = AppUtils.getInstance().getTimezoneOffsetSeconds()/60;
        if(modelName == null || modelName.equals(WearableDevice.MD1_MODEL)) {
           tz = DEFAULT_TZ;
        }

        realmSet$id(id);
        realmSet$timestamp(timestampLong);
        realmSet$type(movementType);
        realmSet$numberOfSteps(step);
        realmSet$calories(calo);
        realmSet$raw(raw);
        realmSet$tz(tz);
        realmSet$childId(Integer.valueOf(childId));

        return this;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    /**
     * Reads through realmGet$ rather than the field, so a Realm proxy subclass can supply the
     * stored value.
     */
    public long getTimestamp() {
        return realmGet$timestamp();
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int currentType) {
        this.type = currentType;
    }

    @Override
    public long realmGet$numberOfSteps() {
        return numberOfSteps;
    }

    @Override
    public void realmSet$numberOfSteps(long numberOfSteps) {
        this.numberOfSteps = numberOfSteps;
    }

    @Override
    public long realmGet$calories() {
        return calories;
    }

    @Override
    public void realmSet$calories(long calories) {
        this.calories = calories;
    }

    @Override
    public String realmGet$raw() {
        return raw;
    }

    @Override
    public void realmSet$raw(String raw) {
        this.raw = raw;
    }

    @Override
    public int realmGet$tz() {
        return tz;
    }

    @Override
    public void realmSet$tz(int tz) {
        this.tz = tz;
    }

    @Override
    public Integer realmGet$childId() {
        return childId;
    }

    @Override
    public void realmSet$childId(Integer childId) {
        this.childId = childId;
    }
}
