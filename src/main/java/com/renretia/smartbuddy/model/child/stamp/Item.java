/*
 * Parcelable record of one stamp entry, holding ids, counts, timestamps, a name, an image and a
 * cost per stamp. Instances come only from a Parcel, through CREATOR. writeToParcel emits the
 * eleven fields in the same order and with the same widths as the Parcel constructor reads them.
 */
package com.renretia.smartbuddy.model.child.stamp;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable{

    private int id;

    private long createdTime;

    /** User Id **/
    private int userId;

    private int stampId;

    private int total;

    private int status;

    private long lastUpdate;

    private int target;

    private String name;

    private String image;

    private int costPerStamp;

    /**
     * Each read must match the type and position of its write in writeToParcel; reading a long
     * where an int was written would shift every later field.
     */
    protected Item(Parcel in) {
        this.id = in.readInt();
        this.createdTime = in.readLong();
        this.userId = in.readInt();
        this.stampId = in.readInt();
        this.total = in.readInt();
        this.status = in.readInt();
        this.lastUpdate = in.readLong();
        this.target = in.readInt();
        this.name = in.readString();
        this.image = in.readString();
        this.costPerStamp = in.readInt();
    }

    /**
     * StatusData uses this CREATOR through createTypedArrayList to rebuild its item list.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.createdTime);
        dest.writeInt(this.userId);
        dest.writeInt(this.stampId);
        dest.writeInt(this.total);
        dest.writeInt(this.status);
        dest.writeLong(this.lastUpdate);
        dest.writeInt(this.target);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeInt(this.costPerStamp);
    }
}
