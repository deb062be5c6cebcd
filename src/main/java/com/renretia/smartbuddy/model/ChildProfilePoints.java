/*
 * Stores five int counters and moves them through a Parcel. The private Parcel constructor and
 * writeToParcel both use the order stamp, food, drink, running, other, which must stay the same on
 * both sides. The class declares no accessors.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildProfilePoints implements Parcelable {
    private int stamp;
    private int food;
    private int drink;
    private int running;
    private int other;

    private ChildProfilePoints(Parcel in) {
        stamp = in.readInt();
        food = in.readInt();
        drink = in.readInt();
        running = in.readInt();
        other = in.readInt();
    }

    public static final Creator<ChildProfilePoints> CREATOR = new Creator<ChildProfilePoints>() {
        @Override
        public ChildProfilePoints createFromParcel(Parcel source) {
            return new ChildProfilePoints(source);
        }

        @Override
        public ChildProfilePoints[] newArray(int size) {
            return new ChildProfilePoints[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(stamp);
        parcel.writeInt(food);
        parcel.writeInt(drink);
        parcel.writeInt(running);
        parcel.writeInt(other);
    }
}
