/*
 * Holds a child's settings as six int values plus a long last-update time. The only constructor is
 * private and reads from a Parcel, so in this code instances are built through CREATOR.
 * writeToParcel must emit the seven values in exactly the order that constructor reads them.
 * allowPurchase is the only field with a setter.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildProfileConfig implements Parcelable{
    private int allowLogin;
    private int allowPurchase;
    private int allowSaving;
    private int autoTransfer;
    private int allowPushLocator;
    private long lastUpdate;
    private int allowTransNotification;

    private ChildProfileConfig(Parcel in) {
        allowLogin = in.readInt();
        allowPurchase = in.readInt();
        allowSaving = in.readInt();
        autoTransfer = in.readInt();
        allowPushLocator = in.readInt();
        // lastUpdate is the one long among the ints. Reading it with readInt would shift every
        // later field.
        lastUpdate = in.readLong();
        allowTransNotification = in.readInt();
    }

    public int getAllowPurchase() {
        return allowPurchase;
    }

    public void setAllowPurchase(int allowPurchase) {
        this.allowPurchase = allowPurchase;
    }

    public int getAutoTransfer() {
        return autoTransfer;
    }

    public static final Creator<ChildProfileConfig> CREATOR = new Creator<ChildProfileConfig>() {
        @Override
        public ChildProfileConfig createFromParcel(Parcel source) {
            return new ChildProfileConfig(source);
        }

        @Override
        public ChildProfileConfig[] newArray(int size) {
            return new ChildProfileConfig[size];
        }
    };

    public int getAllowTransNotification() {
        return allowTransNotification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(allowLogin);
        parcel.writeInt(allowPurchase);
        parcel.writeInt(allowSaving);
        parcel.writeInt(autoTransfer);
        parcel.writeInt(allowPushLocator);
        parcel.writeLong(lastUpdate);
        parcel.writeInt(allowTransNotification);
    }

}
