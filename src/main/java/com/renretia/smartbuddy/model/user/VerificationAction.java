package com.renretia.smartbuddy.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An email verification in progress: the address being verified, its token and the seconds left
 * on the code when it was received. The elapsed time counts from that moment.
 */
public class VerificationAction implements Parcelable {

    @SerializedName("email")
    private String email;
    @SerializedName("token")
    private int token;
    @SerializedName("remainingTime")
    private Long remainingTime;
    /**
     * When remainingTime was received, in milliseconds; not part of the JSON.
     */
    private transient long receivedAt;

    public VerificationAction(String email, Long remainingTime) {
        this.email = email;
        // Goes through the setter so receivedAt is stamped at construction.
        setRemainingTime(remainingTime);
    }

    private VerificationAction(Parcel parcel) {
        email = parcel.readString();
        token = parcel.readInt();
        // A flag int first tells whether remainingTime was null; the read order mirrors
        // writeToParcel.
        remainingTime = parcel.readInt() != 0 ? parcel.readLong() : null;
        // receivedAt is carried over, so elapsed time keeps counting from the original moment.
        receivedAt = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(email);
        parcel.writeInt(token);
        // 1 marks a present value; writeLong cannot carry null.
        parcel.writeInt(remainingTime != null ? 1 : 0);
        if (remainingTime != null) {
            parcel.writeLong(remainingTime);
        }
        parcel.writeLong(receivedAt);
    }

    public static final Parcelable.Creator<VerificationAction> CREATOR = new Parcelable.Creator<VerificationAction>() {

        @Override
        public VerificationAction createFromParcel(Parcel parcel) {
            return new VerificationAction(parcel);
        }

        @Override
        public VerificationAction[] newArray(int size) {
            return new VerificationAction[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public void setToken(int token) {
        this.token = token;
    }

    /**
     * Package-private: UserProfile.initialize reads it to restamp receivedAt.
     */
    Long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(Long remainingTime) {
        this.remainingTime = remainingTime;
        this.receivedAt = System.currentTimeMillis();
    }

    /**
     * Seconds the code was valid for when it was received.
     */
    public long getDuration() {
        return remainingTime == null ? 0 : remainingTime;
    }

    /**
     * Seconds since the code was received; 0 if that moment is unknown.
     */
    public long getElapsedTime() {
        // 0 only when never stamped, as for a Gson-built object before initialize.
        if (receivedAt == 0) {
            return 0;
        }
        // Whole seconds, rounded down: 2500 ms since receipt gives 2.
        return (System.currentTimeMillis() - receivedAt) / 1000L;
    }
}
