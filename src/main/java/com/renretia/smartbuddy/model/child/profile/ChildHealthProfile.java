/*
 * Holds a child's height, weight, age and stride length as a Parcelable, built from partial
 * updates that set only height, only weight, or both. The fields are boxed so that unset values
 * stay null, and writeValue and readValue carry those nulls through the parcel. isChangedFrom
 * reports whether the profile is complete and its values differ from the app config's max weight
 * and min height.
 */
package com.renretia.smartbuddy.model.child.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.renretia.smartbuddy.model.AppConfig;

public class ChildHealthProfile implements Parcelable {
    /**
     * Boxed so that an unset value stays null, which isChangedFrom checks before comparing.
     */
    private Integer height;
    private Float weight;
    private Integer age;
    private Integer strideLength;
    private Long lastUpdate;

    public static final int HEIGHT_MIN = 20;
    public static final int WEIGHT_MAX = 200;

    public ChildHealthProfile(int height, float weight) {
        this.height = height;
        this.weight = weight;
    }

    public ChildHealthProfile(int height) {
        this.height = height;
    }

    public ChildHealthProfile(float weight) {
        this.weight = weight;
    }

    /**
     * Reads in the same order writeToParcel writes: age, stride, height, weight, last update.
     */
    private ChildHealthProfile(Parcel in) {
        this.age = (Integer) in.readValue(Integer.class.getClassLoader());
        this.strideLength = (Integer) in.readValue(Integer.class.getClassLoader());
        this.height = (Integer) in.readValue(Integer.class.getClassLoader());
        this.weight = (Float) in.readValue(Float.class.getClassLoader());
        this.lastUpdate = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<ChildHealthProfile> CREATOR
            = new Creator<ChildHealthProfile>() {

        @Override
        public ChildHealthProfile createFromParcel(Parcel in) {

            return new ChildHealthProfile(in);
        }

        @Override
        public ChildHealthProfile[] newArray(int size) {

            return new ChildHealthProfile[size];
        }
    };

    /**
     * Unboxes age, so age must have been set; the same holds for getStrideLength.
     */
    public int getAge() {
        return age;
    }

    public Integer getHeight() {
        return height;
    }

    public int getStrideLength() {
        return strideLength;
    }

    public Float getWeight() {
        return weight;
    }

    public int getWeightScaled() {
        try {
            // Weight 42.5 gives 4250; a null weight makes the unboxing throw, which is caught so
            // that 0 is returned.
            return (int) (weight * 100f);
        } catch (Exception e) {
        }
        return 0;
    }

    public boolean isChangedFrom(AppConfig appConfig) {
        // True only if weight, height and stride are all set and, when a config is given, weight
        // differs from its max weight and height differs from its min height. With max 200 and min
        // 20, weight 35 and height 140 give true, while weight 200 gives false.
        return weight != null && height != null && strideLength != null && (appConfig == null || weight.floatValue() != appConfig.getMaxWeight() && height.intValue() != appConfig.getMinHeight());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor.
        dest.writeValue(this.age);
        dest.writeValue(this.strideLength);
        dest.writeValue(this.height);
        dest.writeValue(this.weight);
        dest.writeValue(this.lastUpdate);
    }
}
