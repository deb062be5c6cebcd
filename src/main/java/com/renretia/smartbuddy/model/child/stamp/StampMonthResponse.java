package com.renretia.smartbuddy.model.child.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Monthly stamp page; each DataStamp groups completed, closed and opened stamps for one date.
 */
public class StampMonthResponse {

    @SerializedName("data")
    @Expose
    private List<DataStamp> data = null;

    @SerializedName("nextUrl")
    @Expose
    private String nextUrl;

    public List<DataStamp> getData() {
        return data;
    }

    public String getNextUrl() {
        return nextUrl;
    }


    /**
     * Only date is written to the parcel and CREATOR is an unset instance field, so this class
     * cannot be rebuilt from a Parcel; the TypeStamp members are not carried.
     */
    public class DataStamp implements Parcelable {
        @SerializedName("completed")
        @Expose
        private TypeStamp completed;

        @SerializedName("closed")
        @Expose
        private TypeStamp closed;

        @SerializedName("opened")
        @Expose
        private TypeStamp opened;

        @SerializedName("date")
        @Expose
        private String date;

        public TypeStamp getCompleted() {
            return completed;
        }

        public TypeStamp getClosed() {
            return closed;
        }

        public TypeStamp getOpened() {
            return opened;
        }

        public String getDate() {
            return date;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(date);
        }

        public Creator<DataStamp> CREATOR;
    }

    /**
     * The total is written with a 1-byte presence flag (0 for null, 1 then the int) so a null
     * Integer can be told apart from zero; items are not written.
     */
    public class TypeStamp implements Parcelable {

        @SerializedName("total")
        @Expose
        private Integer total;

        @SerializedName("items")
        @Expose
        private List<StampDetail> items;

        public List<StampDetail> getItems() {
            return items;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Unboxing a null total in writeInt would throw, hence the flag.
            if (total == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                parcel.writeInt(total);
            }
        }

        public Creator<TypeStamp> CREATOR;
    }
}
