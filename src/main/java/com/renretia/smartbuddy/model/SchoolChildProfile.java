/*
 * Holds a child's school: name, code, type, level and numeric id. The protected Parcel constructor
 * reads four strings and then an int, and writeToParcel writes them in the same order, so
 * reordering either side breaks the other. Getters cover only id, level and name.
 */
package com.renretia.smartbuddy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SchoolChildProfile implements Parcelable{
    private String schoolName;
    private String schoolCode;
    private String schoolType;
    private String level;
    private int id;

    public int getId() {
        return id;
    }

    public String getLevel() {
        return level;
    }

    public String getSchoolName() {
        return schoolName;
    }

    protected SchoolChildProfile(Parcel in) {
        schoolName = in.readString();
        schoolCode = in.readString();
        schoolType = in.readString();
        level = in.readString();
        // id comes last as an int, matching the final writeInt in writeToParcel.
        id = in.readInt();
    }

    public static final Creator<SchoolChildProfile> CREATOR = new Creator<SchoolChildProfile>() {
        @Override
        public SchoolChildProfile createFromParcel(Parcel source) {
            return new SchoolChildProfile(source);
        }

        @Override
        public SchoolChildProfile[] newArray(int size) {
            return new SchoolChildProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(schoolName);
        parcel.writeString(schoolCode);
        parcel.writeString(schoolType);
        parcel.writeString(level);
        parcel.writeInt(id);
    }
}
