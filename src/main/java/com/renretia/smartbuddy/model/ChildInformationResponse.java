/*
 * Extends the OTP response with a step name, a session id, a timeout and a phone number, exposed
 * only through getters. Parcelling writes the parent's child id, message and credential value
 * first, then these four fields. The Parcel constructor reads them in the same order, so both
 * sides must change together.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildInformationResponse extends ChildOTPResponse implements Parcelable{
    protected String step;
    protected String sessionId;
    protected int timeout;
    protected String phoneNumber;

    public ChildInformationResponse() {

    }

    protected ChildInformationResponse(Parcel in) {
        super(in);
        step = in.readString();
        sessionId = in.readString();
        // timeout is an int, so it is read with readInt to match the writeInt in writeToParcel.
        timeout = in.readInt();
        phoneNumber = in.readString();
    }

    public static final Parcelable.Creator<ChildInformationResponse> CREATOR = new Creator<ChildInformationResponse>() {
        @Override
        public ChildInformationResponse createFromParcel(Parcel source) {
            return new ChildInformationResponse(source);
        }

        @Override
        public ChildInformationResponse[] newArray(int size) {
            return new ChildInformationResponse[size];
        }
    };

    public String getStep() {
        return step;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parent fields go first, mirroring the super(in) call in the Parcel constructor.
        super.writeToParcel(parcel, i);
        parcel.writeString(step);
        parcel.writeString(sessionId);
        parcel.writeInt(timeout);
        parcel.writeString(phoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
