/*
 * Parcelable health profile of a child: age, stride length, height, weight, a child id read from
 * the JSON key "cid", and a last-update time. Instances come from Gson or from a Parcel through
 * CREATOR, and writeToParcel emits the fields in the order the private Parcel constructor reads
 * them.
 */
package com.renretia.smartbuddy.model.child.watch;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HealthProfileResponse implements Parcelable {

    private int age;
    private int strideLength;
    private int height;
    private int weight;
    @SerializedName("cid")
    private int childId;
    private long lastUpdate;

    private HealthProfileResponse(Parcel in) {
        this.age = in.readInt();
        this.strideLength = in.readInt();
        this.height = in.readInt();
        this.weight = in.readInt();
        // lastUpdate is written with writeLong between weight and childId, so it must be read with
        // readLong at exactly this position or both it and childId come back wrong.
        this.lastUpdate = in.readLong();
        this.childId = in.readInt();
    }

    public static Parcelable.Creator<HealthProfileResponse> CREATOR = new Parcelable.Creator<HealthProfileResponse>() {
        @Override
        public HealthProfileResponse createFromParcel(Parcel source) {
            return new HealthProfileResponse(source);
        }

        @Override
        public HealthProfileResponse[] newArray(int size) {
            return new HealthProfileResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.age);
        dest.writeInt(this.strideLength);
        dest.writeInt(this.height);
        dest.writeInt(this.weight);
        dest.writeLong(this.lastUpdate);
        dest.writeInt(this.childId);
    }
}
