/*
 * Parcelable pair of a user name and a password. The password can only be set through setPassword
 * and has no getter here. Both strings are written and read in the same order, user name first.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildAccount implements Parcelable {

    private String userName;
    private String password;

    /**
     * Leaves both fields null.
     */
    public ChildAccount() {

    }

    public ChildAccount(String userName) {
        this.userName = userName;
    }

    private ChildAccount(Parcel parcel) {
        userName = parcel.readString();
        password = parcel.readString();
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userName);
        parcel.writeString(password);
    }

    /**
     * The framework uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static Parcelable.Creator<ChildAccount> CREATOR = new Parcelable.Creator<ChildAccount>() {

        @Override
        public ChildAccount createFromParcel(Parcel parcel) {
            return new ChildAccount(parcel);
        }

        @Override
        public ChildAccount[] newArray(int size) {
            return new ChildAccount[size];
        }
    };

}
