/*
 * Holds a child's profile, filled from JSON through Gson field names and passed between Android
 * components as a Parcelable. Besides plain getters, it answers card questions from two sources.
 * One is maskedPan, the SB card, which counts as locked when sbCardStatus is 2. The other is the
 * additionalCards list, whose entries report their own type and whether they are transport cards.
 * writeToParcel and the Parcel constructor must list fields in the same order, so a new field has
 * to go into both at the same position.
 */
package com.renretia.smartbuddy.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;

import java.util.ArrayList;

/**
 * Description: Implementation of object that holds all information related to a child
 */

public class Child implements Parcelable {

    @SerializedName("cid")
    private int id;

    @SerializedName("sysgenId")
    private String sysgenId;

    @SerializedName("fullName")
    private String name;

    private String avatar;

    private String maskedPan;

    @SerializedName("sbCardStatus")
    private int sbCardStatus;

    private String userName;

    private int isDisabled;

    private int gender;

    @SerializedName("dob")
    private String dateOfBirth;

    private ChildProfileWearable wearable;

    private ChildProfileConfig config;

    private SchoolChildProfile school;

    private ChildProfilePoints points;

    private ChildHealthProfile healthProfile;

    @SerializedName("cards")
    private ArrayList<ChildCardInfo> additionalCards;

    private boolean creditingAccount;

    public int getId() {
        return id;
    }

    public String getSysgenId() {
        return sysgenId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMaskedPan() {
        return maskedPan;
    }
    public void setMaskedPan(String maskedPan){
        this.maskedPan = maskedPan;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName){
        this.userName = userName;
    }
    public int getGender() {
        return gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public ChildProfileWearable getWearable() {
        return wearable;
    }

    public ChildProfileConfig getConfig() {
        return config;
    }

    public SchoolChildProfile getSchool() {
        return school;
    }

    public ChildHealthProfile getHealthProfile() {
        return healthProfile;
    }

    /**
     * Delegates to the health profile's isChangedFrom, and returns false when there is no health
     * profile.
     */
    public boolean matchesHealthCondition(AppConfig appConfig) {
        if (healthProfile != null) {
            return healthProfile.isChangedFrom(appConfig);
        }
        return false;
    }

    public int getSbCardStatus() {
        return sbCardStatus;
    }

    public ArrayList<ChildCardInfo> getAdditionalCards() {
        return additionalCards;
    }

    /**
     * A non-empty maskedPan wins as SBCard even when the card is locked. Otherwise this returns
     * the first additional card whose getValidCardType is non-empty, or null if there is none.
     */
    public String getCardType(){
        if (maskedPan != null && !maskedPan.isEmpty()) {
            return "SBCard";
        }
        if (additionalCards != null && additionalCards.size() > 0)
        {
            for (ChildCardInfo card : additionalCards) {
                String type  = card.getValidCardType();
                if(type != null && !type.isEmpty()){
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getCardType, except that a locked SB card (status 2) is passed over so the
     * additional cards are considered instead.
     */
    public String getPrimaryCardType() {
        if (maskedPan != null && !maskedPan.isEmpty() && sbCardStatus != 2) {
            return "SBCard";
        }

        if (additionalCards != null && additionalCards.size() > 0) {
            for (ChildCardInfo card : additionalCards) {
                String type  = card.getValidCardType();
                if (type != null && !type.isEmpty()) {
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * True only when an unlocked SB card and at least one transport card are both present.
     */
    public boolean hasSbAndOtherCards() {
        return hasActiveSbCard() && hasActiveAdditionalCard();
    }

    public boolean isCreditingAccount() {
        return creditingAccount;
    }

    /**
     * A card counts as active when isTransportCard is true, and null entries are passed over.
     */
    public boolean hasActiveAdditionalCard() {
        if (additionalCards != null && additionalCards.size() > 0)
        {
            for (ChildCardInfo card : additionalCards) {
                if(card != null && card.isTransportCard()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns maskedPan and turns an empty string into null; the locked status is not checked
     * here.
     */
    public String getActiveMaskedPan(Context appContext) {
        if (maskedPan != null && !maskedPan.isEmpty()) {
            return maskedPan;
        }
        return null;
    }

    public boolean isSbCardLocked() {
        return sbCardStatus == 2;
    }

    /**
     * Status 2 is the same locked state that isSbCardLocked reports.
     */
    public boolean hasActiveSbCard() {
        return maskedPan != null && !maskedPan.isEmpty() && sbCardStatus != 2;
    }

    public boolean hasWearable() {
        return wearable != null && wearable.getWearableName() != null && !wearable.getWearableName().isEmpty();
    }

    /**
     * Puts SBCard first when isMaskedPan is true and a pan exists. It then adds, in list order,
     * each additional card with a non-empty display number and type CONCESSION or EZLINK, keeping
     * duplicates. The trailing comma is stripped, so SBCard,EZLINK, becomes SBCard,EZLINK, and no
     * matches give an empty string.
     */
    public String getCardTypeLabels(boolean isMaskedPan) {
        String types;

        StringBuilder stringBuilder = new StringBuilder();
        if (isMaskedPan && maskedPan != null && !maskedPan.isEmpty()) {
            stringBuilder.append("SBCard,");
        }

        if (additionalCards != null && additionalCards.size() > 0) {
            for (ChildCardInfo card : additionalCards) {
                if (card.getDisplayNumber() != null && !card.getDisplayNumber().isEmpty()) {
                    if ("CONCESSION".equals(card.getCardType())) {
                        stringBuilder.append("CONCESSION,");
                    } else if ("EZLINK".equals(card.getCardType())) {
                        stringBuilder.append("EZLINK,");
                    }
                }
            }
        }

        types = stringBuilder.toString();
        if (types.endsWith(",")) {
            return types.substring(0, stringBuilder.toString().length() - 1);
        }

        return types;
    }

    /**
     * True when at least two additional cards are transport cards; a single one gives false.
     */
    public boolean hasMultipleAdditionalCards() {
        int activeCardCount = 0;
        if(additionalCards != null && additionalCards.size() > 0){
            for(int i = 0; i < additionalCards.size(); i++){
                if(additionalCards.get(i).isTransportCard()){
                    activeCardCount++;
                }
            }
        }
        return activeCardCount >= 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the reads in the Parcel constructor. creditingAccount is
     * stored as 1 or 0 and read back as true for any non-zero value.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(sysgenId);
        parcel.writeString(name);
        parcel.writeString(avatar);
        parcel.writeString(maskedPan);
        parcel.writeInt(sbCardStatus);
        parcel.writeString(userName);
        parcel.writeInt(isDisabled);
        parcel.writeInt(gender);
        parcel.writeString(dateOfBirth);
        parcel.writeParcelable(wearable, flags);
        parcel.writeParcelable(config, flags);
        parcel.writeParcelable(school, flags);
        parcel.writeParcelable(points, flags);
        parcel.writeParcelable(healthProfile, flags);
        parcel.writeTypedList(additionalCards);
        parcel.writeInt(creditingAccount ? 1 : 0);
    }

    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {

        @Override
        public Child createFromParcel(Parcel parcel) {
            return new Child(parcel);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Each nested Parcelable is
     * read with its own class's loader.
     */
    protected Child(Parcel parcel) {
        id = parcel.readInt();
        sysgenId = parcel.readString();
        name = parcel.readString();
        avatar = parcel.readString();
        maskedPan = parcel.readString();
        sbCardStatus = parcel.readInt();
        userName = parcel.readString();
        isDisabled = parcel.readInt();
        gender = parcel.readInt();
        dateOfBirth = parcel.readString();
        wearable = (ChildProfileWearable) parcel.readParcelable(ChildProfileWearable.class.getClassLoader());
        config = (ChildProfileConfig) parcel.readParcelable(ChildProfileConfig.class.getClassLoader());
        school = (SchoolChildProfile) parcel.readParcelable(SchoolChildProfile.class.getClassLoader());
        points = (ChildProfilePoints) parcel.readParcelable(ChildProfilePoints.class.getClassLoader());
        healthProfile = (ChildHealthProfile) parcel.readParcelable(ChildHealthProfile.class.getClassLoader());
        additionalCards = parcel.createTypedArrayList(ChildCardInfo.CREATOR);
        creditingAccount = parcel.readInt() != 0;
    }


}
