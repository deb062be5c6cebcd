/*
 * Carries a child's details alongside the inherited card fields: name, "dob", school, level,
 * avatar, account and health profile. The constructor sets the personal and school fields, and
 * setAvatar and applyCardInfo fill in the rest afterwards. Parcelling writes the three parent card
 * strings first and then this class's fields, and the Parcel constructor reads them back in that
 * same order.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;

public class ChildInformationRequest extends ChildCardInfo implements Parcelable {
    private String childName;
    @SerializedName("dob")
    private String dateOfBirth;
    private String schoolId;
    private String schoolLevel;
    private String avatar;
    private ChildAccount account;
    private ChildHealthProfile healthProfile;

    public ChildInformationRequest(String childName, String dateOfBirth, String schoolId, String schoolLevel, ChildHealthProfile healthProfile) {
        this.childName = childName;
        this.dateOfBirth = dateOfBirth;
        this.schoolId = schoolId;
        this.schoolLevel = schoolLevel;
        this.healthProfile = healthProfile;
    }

    protected ChildInformationRequest(Parcel in) {
        super(in);
        childName = in.readString();
        dateOfBirth = in.readString();
        schoolId = in.readString();
        schoolLevel = in.readString();
        avatar = in.readString();
        // Nested Parcelables are rebuilt with their own class loaders. A null written by
        // writeParcelable reads back as null.
        account = in.readParcelable(ChildAccount.class.getClassLoader());
        healthProfile = in.readParcelable(ChildHealthProfile.class.getClassLoader());
    }

    public static final Parcelable.Creator<ChildInformationRequest> CREATOR = new Creator<ChildInformationRequest>() {
        @Override
        public ChildInformationRequest createFromParcel(Parcel source) {
            return new ChildInformationRequest(source);
        }

        @Override
        public ChildInformationRequest[] newArray(int size) {
            return new ChildInformationRequest[size];
        }
    };

    public String getChildName() {
        return childName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public ChildAccount getAccount() {
        return account;
    }

    /**
     * Copies the three fields through the plain setters rather than setDisplayNumber, so a "None"
     * type keeps whatever numbers the source held.
     */
    public void applyCardInfo(ChildCardInfo info) {
        setCardType(info.getCardType());
        setCardNumber(info.getCardNumber());
        setChipNumber(info.getChipNumber());
    }

    public ChildHealthProfile getHealthProfile() {
        return healthProfile;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writing the parent fields first keeps the layout aligned with the super(in) call in the
        // Parcel constructor.
        super.writeToParcel(parcel, i);
        parcel.writeString(childName);
        parcel.writeString(dateOfBirth);
        parcel.writeString(schoolId);
        parcel.writeString(schoolLevel);
        parcel.writeString(avatar);
        parcel.writeParcelable(account, i);
        parcel.writeParcelable(healthProfile, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
