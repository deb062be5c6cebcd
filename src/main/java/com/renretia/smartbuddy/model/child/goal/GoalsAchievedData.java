/*
 * Parcelable record of an achieved goal, so it can be passed between Android components.
 * writeToParcel and the parcel constructor write and read its eleven fields in one fixed order, so
 * the two must change together. formatAmountTarget turns the stored target, which is kept in
 * hundredths, into a two-decimal string through CommonUtils.
 */
package com.renretia.smartbuddy.model.child.goal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renretia.smartbuddy.utils.CommonUtils;

public class GoalsAchievedData implements Parcelable {
    private int id;
    private long createdTime;
    private String goalName;
    private String goalLogo;
    /**
     * Kept in hundredths, because formatAmountTarget divides it by 100.
     */
    private double amountTarget;
    private int status;
    private int isDefault;
    private String currency;
    private float earnedAmount;
    private int userId;
    private long achievedDate;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two reads of the
     * same type, such as id and status, would silently assign the wrong values.
     */
    protected GoalsAchievedData(Parcel p) {
        this.id = p.readInt();
        this.createdTime = p.readLong();
        this.goalName = p.readString();
        this.goalLogo = p.readString();
        this.amountTarget = p.readDouble();
        this.status = p.readInt();
        this.isDefault = p.readInt();
        this.currency = p.readString();
        this.earnedAmount = p.readFloat();
        this.userId = p.readInt();
        this.achievedDate = p.readLong();
    }

    public int getId() {
        return id;
    }

    public String getGoalName() {
        return goalName;
    }

    public String getGoalLogo() {
        return goalLogo;
    }

    public String formatAmountTarget(boolean isVn) {
        String currencyType = "";
        if (isVn)
            currencyType = "";

        // A target of 1999 is formatted as 19.99 with two decimals; a zero or negative target is
        // formatted as 0 in the same way.
        return (amountTarget > 0) ? CommonUtils.formatNumberWithPrefix(currencyType, amountTarget / 100, 2) : CommonUtils.formatNumberWithPrefix(currencyType, 0, 2);
    }

    public long getAchievedDate() {
        return achievedDate;
    }

    public void setAchievedDate(long achievedDate) {
        this.achievedDate = achievedDate;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the parcel constructor field for field.
        dest.writeInt(this.id);
        dest.writeLong(this.createdTime);
        dest.writeString(this.goalName);
        dest.writeString(this.goalLogo);
        dest.writeDouble(this.amountTarget);
        dest.writeInt(this.status);
        dest.writeInt(this.isDefault);
        dest.writeString(this.currency);
        dest.writeFloat(this.earnedAmount);
        dest.writeInt(this.userId);
        dest.writeLong(this.achievedDate);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the reading constructor.
     */
    public static final Creator<GoalsAchievedData> CREATOR
            = new Creator<GoalsAchievedData>() {

        public GoalsAchievedData createFromParcel(Parcel in) {
            return new GoalsAchievedData(in);
        }

        public GoalsAchievedData[] newArray(int size) {
            return new GoalsAchievedData[size];
        }
    };
}
