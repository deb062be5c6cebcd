/*
 * Holds the result of a child OTP step: a child id taken from JSON key "cid", a message and a
 * credential-login value. The fields travel through a Parcel as int, string, int.
 * ChildInformationResponse appends its own fields after them.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChildOTPResponse implements Parcelable{
    @SerializedName("cid")
    private int childId;
    private String message;
    private int credentialLogin;

    public ChildOTPResponse() {
    }

    protected ChildOTPResponse(Parcel in) {
        // The read order must match writeToParcel: childId, then message, then credentialLogin.
        childId = in.readInt();
        message = in.readString();
        credentialLogin = in.readInt();
    }

    public static final Creator<ChildOTPResponse> CREATOR = new Creator<ChildOTPResponse>() {
        @Override
        public ChildOTPResponse createFromParcel(Parcel source) {
            return new ChildOTPResponse(source);
        }

        @Override
        public ChildOTPResponse[] newArray(int size) {
            return new ChildOTPResponse[size];
        }
    };

    public int getChildId() {
        return childId;
    }

    public int getCredentialLogin() {
        return credentialLogin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(childId);
        parcel.writeString(message);
        parcel.writeInt(credentialLogin);
    }
}
