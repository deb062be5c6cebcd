package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a device's rssi value, name and address, of which only rssi can change
 * after construction. writeToParcel writes rssi, then name, then address, and the private Parcel
 * constructor must read them back in that same order because a Parcel carries no field names. The
 * framework uses CREATOR to rebuild single instances and arrays.
 */
public class BLEDevice implements Parcelable {

    private int rssi;
    private String name;
    private String address;

    public BLEDevice(int rssi, String name, String address) {
        this.rssi = rssi;
        this.name = name;
        this.address = address;
    }

    private BLEDevice(Parcel parcel) {
        rssi = parcel.readInt();
        name = parcel.readString();
        address = parcel.readString();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int newRssi) {
        rssi = newRssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(rssi);
        parcel.writeString(name);
        parcel.writeString(address);
    }

    public static Parcelable.Creator<BLEDevice> CREATOR = new Parcelable.Creator<BLEDevice>() {

        @Override
        public BLEDevice createFromParcel(Parcel parcel) {
            return new BLEDevice(parcel);
        }

        @Override
        public BLEDevice[] newArray(int size) {
            return new BLEDevice[size];
        }
    };

}
