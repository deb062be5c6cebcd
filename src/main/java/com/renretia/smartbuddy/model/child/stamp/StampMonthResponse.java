/*
 * Gson model for a paged list of stamp data grouped by date. Each DataStamp holds a date string
 * and three TypeStamp groups (completed, closed and opened), and each TypeStamp holds an optional
 * total and a list of StampDetail items. DataStamp and TypeStamp are Parcelable so a month's data
 * can pass between Android components; DataStamp writes each group with writeParcelable, which
 * nests the TypeStamp layout inside its own. nextUrl gives the next page, and data stays null if
 * the JSON has no data key.
 */
package com.renretia.smartbuddy.model.child.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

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
     * The date is written to the parcel first, then the completed, closed and opened groups.
     */
    public static class DataStamp implements Parcelable {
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

        private DataStamp(Parcel parcel) {
            date = parcel.readString();
            // Each read uses the TypeStamp class loader so the nested Parcelable can be found; a
            // group written as null comes back as null.
            completed = parcel.readParcelable(TypeStamp.class.getClassLoader());
            closed = parcel.readParcelable(TypeStamp.class.getClassLoader());
            opened = parcel.readParcelable(TypeStamp.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(date);
            // The flags argument is passed on unchanged, so nested writes see the same flags as
            // the outer call.
            parcel.writeParcelable(completed, i);
            parcel.writeParcelable(closed, i);
            parcel.writeParcelable(opened, i);
        }

        public static final Creator<DataStamp> CREATOR = new Creator<DataStamp>() {

            @Override
            public DataStamp createFromParcel(Parcel parcel) {
                return new DataStamp(parcel);
            }

            @Override
            public DataStamp[] newArray(int size) {
                return new DataStamp[size];
            }
        };
    }

    /**
     * The total is written with a 1-byte presence flag (0 for null, 1 then the int) so a null
     * Integer can be told apart from zero; the items follow it.
     */
    public static class TypeStamp implements Parcelable {

        @SerializedName("total")
        @Expose
        private Integer total;

        @SerializedName("items")
        @Expose
        private List<StampDetail> items;

        public List<StampDetail> getItems() {
            return items;
        }

        private TypeStamp(Parcel parcel) {
            if (parcel.readByte() != 0) {
                total = parcel.readInt();
            }
            // writeList stores each StampDetail through its Serializable form, and readArrayList
            // rebuilds the items with the StampDetail class loader; a null list written here reads
            // back as null.
            items = parcel.readArrayList(StampDetail.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // For a total of 5 the parcel gets byte 1 then int 5; for null it gets only byte 0,
            // and the constructor then never assigns total.
            if (total == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                parcel.writeInt(total);
            }
            parcel.writeList(items);
        }

        public static final Creator<TypeStamp> CREATOR = new Creator<TypeStamp>() {

            @Override
            public TypeStamp createFromParcel(Parcel parcel) {
                return new TypeStamp(parcel);
            }

            @Override
            public TypeStamp[] newArray(int size) {
                return new TypeStamp[size];
            }
        };
    }
}
