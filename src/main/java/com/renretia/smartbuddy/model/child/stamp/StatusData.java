/*
 * Parcelable pair of a count and a list of stamp Item records. writeToParcel writes the total and
 * then the list with writeTypedList. The Parcel constructor reads them in that order, rebuilding
 * each element with Item.CREATOR, so both sides must keep the same order.
 */
package com.renretia.smartbuddy.model.child.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StatusData implements Parcelable {

    private int total;

    private ArrayList<Item> items;

    protected StatusData(Parcel in) {
        this.total = in.readInt();
        this.items = in.createTypedArrayList(Item.CREATOR);
    }

    public static final Creator<StatusData> CREATOR = new Creator<StatusData>() {
        @Override
        public StatusData createFromParcel(Parcel source) {
            return new StatusData(source);
        }

        @Override
        public StatusData[] newArray(int size) {
            return new StatusData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        dest.writeTypedList(this.items);
    }
}
