/*
 * Describes a wearable device: identifiers, a name, firmware and model strings, several long
 * timestamps and an int reset flag. The Parcel constructor and writeToParcel move the ten fields
 * in one fixed order, mixing strings, longs and an int, so a change on one side must be copied to
 * the other. Getters expose the name, firmware, model, last record time and reset flag.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildProfileWearable implements Parcelable {
    private String hashKey;
    private String deviceId;
    private String wearableName;
    private long activeTime;
    private long syncTime;
    private String firmwareVersion;
    private String modelName;
    private long lastRecordTime;
    private long hrLastRecordTime;
    private int forceResetSedentary;

    protected ChildProfileWearable(Parcel in) {
        hashKey = in.readString();
        deviceId = in.readString();
        wearableName = in.readString();
        // activeTime and syncTime are longs written with writeLong. Reading either with a
        // different type would corrupt every field after it.
        activeTime = in.readLong();
        syncTime = in.readLong();
        firmwareVersion = in.readString();
        modelName = in.readString();
        lastRecordTime = in.readLong();
        hrLastRecordTime = in.readLong();
        forceResetSedentary = in.readInt();
    }

    public static final Creator<ChildProfileWearable> CREATOR = new Creator<ChildProfileWearable>() {
        @Override
        public ChildProfileWearable createFromParcel(Parcel source) {
            return new ChildProfileWearable(source);
        }

        @Override
        public ChildProfileWearable[] newArray(int size) {
            return new ChildProfileWearable[size];
        }
    };

    public String getWearableName() {
        return wearableName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getModelName() {
        return modelName;
    }

    public long getLastRecordTime() {
        return lastRecordTime;
    }

    /**
     * Treats the int as a flag: only exactly 1 gives true, so 0, 2 or -1 all give false.
     */
    public boolean isForceResetSedentary() {
        return forceResetSedentary == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(hashKey);
        parcel.writeString(deviceId);
        parcel.writeString(wearableName);
        parcel.writeLong(activeTime);
        parcel.writeLong(syncTime);
        parcel.writeString(firmwareVersion);
        parcel.writeString(modelName);
        parcel.writeLong(lastRecordTime);
        parcel.writeLong(hrLastRecordTime);
        parcel.writeInt(forceResetSedentary);
    }
}
