/*
 * Holds a one-time activation code together with a title, short description, badge count and user
 * id. It can be filled by Gson through the SerializedName keys, built from a string map, or
 * rebuilt from a Parcel produced by writeToParcel. The Parcel path depends on a fixed order:
 * title, shortDesc, activationCode, userId and badge are written and read in exactly that
 * sequence.
 */
package com.renretia.smartbuddy.model.user.concessionCard;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * concessionCard OTP code
 *
 */
public class ConcessionCardOTP implements Parcelable {

    @SerializedName("title")
    private String title;

    @SerializedName("shortDesc")
    private String shortDesc;

    @SerializedName("badge")
    private int badge;

    @SerializedName("otp")
    private String activationCode;

    /**
     * userId has no getter; it is carried only through the constructors and the Parcel.
     */
    @SerializedName("uid")
    private int userId;

    public ConcessionCardOTP(Map<String, String> parameters) {
        title = parameters.get("title");
        shortDesc = parameters.get("shortDesc");
        int badgeInt = 0;
        // Integer.parseInt throws NumberFormatException for a missing key (null) as well as for
        // non-numeric text, so "7" gives 7 while null or "abc" leaves badge at 0.
        try {
            badgeInt = Integer.parseInt(parameters.get("badge"));
        } catch (NumberFormatException e) {
            // do nothing
        }
        badge = badgeInt;
        // This local shadows the field, which is why the assignment below has to use this.userId.
        int userId = 0;
        try {
            userId = Integer.parseInt(parameters.get("uid"));
        } catch (NumberFormatException e) {
            // do nothing
        }
        this.userId = userId;
        activationCode = parameters.get("otp");
    }

    /**
     * Reads must mirror writeToParcel exactly; userId and badge are both ints, so swapping them
     * would not fail but would silently exchange their values.
     */
    protected ConcessionCardOTP(Parcel parcel) {
        title = parcel.readString();
        shortDesc = parcel.readString();
        activationCode = parcel.readString();
        userId = parcel.readInt();
        badge = parcel.readInt();
    }

    public String getTitle() {
        return title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public int getBadge() {
        return badge;
    }

    public String getActivationCode() {
        return activationCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(shortDesc);
        dest.writeString(activationCode);
        dest.writeInt(userId);
        dest.writeInt(badge);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConcessionCardOTP> CREATOR = new Creator<ConcessionCardOTP>() {
        @Override
        public ConcessionCardOTP createFromParcel(Parcel source) {
            return new ConcessionCardOTP(source);
        }

        @Override
        public ConcessionCardOTP[] newArray(int size) {
            return new ConcessionCardOTP[size];
        }
    };

}
