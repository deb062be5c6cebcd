/*
 * Request-filter model carrying a filter value, an optional date range and a card type. Gson
 * serialises it under the field names, and it passes between Android components as a Parcelable.
 * In a Parcel round trip, writeToParcel writes the four strings in a fixed order and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package com.renretia.smartbuddy.model.child.spending;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SpendingFilter implements Parcelable {

    @SerializedName("filter")
    private String filter;
    @SerializedName("fromDate")
    private String fromDate;
    @SerializedName("toDate")
    private String toDate;
    @SerializedName("cardType")
    private String cardType;

    public SpendingFilter() {
    }

    /**
     * Leaves fromDate and toDate null; writeString accepts null, so such a filter still survives a
     * Parcel round trip, with null dates.
     */
    public SpendingFilter(String filter, String cardType) {
        this.filter = filter;
        this.cardType = cardType;
    }

    public SpendingFilter(String filter, String fromDate, String toDate, String cardType) {
        this.filter = filter;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.cardType = cardType;
    }

    /**
     * The read order filter, fromDate, toDate, cardType mirrors writeToParcel; reordering either
     * side shifts every value into the wrong field.
     */
    protected SpendingFilter(Parcel in) {
        this.filter = in.readString();
        this.fromDate = in.readString();
        this.toDate = in.readString();
        this.cardType = in.readString();
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getCardType(){
        return this.cardType;
    }

    public static final Creator<SpendingFilter> CREATOR = new Creator<SpendingFilter>() {
        @Override
        public SpendingFilter createFromParcel(Parcel source) {
            return new SpendingFilter(source);
        }

        @Override
        public SpendingFilter[] newArray(int size) {
            return new SpendingFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filter);
        dest.writeString(this.fromDate);
        dest.writeString(this.toDate);
        dest.writeString(this.cardType);
    }
}
