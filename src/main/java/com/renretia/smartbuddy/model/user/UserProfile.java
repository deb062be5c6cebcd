/*
 * Holds the logged-in account that Gson fills from JSON through the SerializedName fields, and
 * lets it pass between Android components as a Parcelable. The nested ActivationInfo, LoginInfo
 * and the VerificationAction are written into the same parcel, each through its own CREATOR. After
 * JSON decoding, initialize must be called so a pending verification has a start time for its
 * countdown. The parcel carries that start time, so a profile restored from a parcel keeps
 * counting from the original moment. Only username, email and the verification action can be
 * changed after loading.
 */
package com.renretia.smartbuddy.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in account as the server returns it. userType 0 is a parent; above 0 the account
 * belongs to one child (childId). A pending email verification comes as verificationAction.
 */
public class UserProfile implements Parcelable {

    @SerializedName("id")
    private int id;
    /**
     * The account's login name, the same value as username: it names the account when asking
     * for a public key, and fingerprint login keeps it as the account to log in.
     */
    @SerializedName("userId")
    private String userId;
    @SerializedName("userType")
    private int userType;
    @SerializedName("accountType")
    private int accountType;
    @SerializedName("username")
    private String username;
    @SerializedName("email")
    private String email;
    @SerializedName("childId")
    private int childId;
    @SerializedName("segmentId")
    private String segmentId;
    @SerializedName("linkedAccount")
    private String linkedAccount;
    @SerializedName("cardCount")
    private int cardCount;
    @SerializedName("deviceCount")
    private int deviceCount;
    @SerializedName("verificationAction")
    private VerificationAction verificationAction;
    @SerializedName("activationInfo")
    private ActivationInfo activationInfo;
    @SerializedName("loginInfo")
    private LoginInfo loginInfo;

    public UserProfile() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added to the other at the same position, or every later read gets the wrong value.
     */
    private UserProfile(Parcel parcel) {
        id = parcel.readInt();
        userId = parcel.readString();
        userType = parcel.readInt();
        accountType = parcel.readInt();
        username = parcel.readString();
        email = parcel.readString();
        childId = parcel.readInt();
        segmentId = parcel.readString();
        linkedAccount = parcel.readString();
        cardCount = parcel.readInt();
        deviceCount = parcel.readInt();
        // Each nested object is read with its own class loader so its CREATOR can be found; a null
        // written by writeParcelable reads back as null.
        verificationAction = parcel.readParcelable(VerificationAction.class.getClassLoader());
        activationInfo = parcel.readParcelable(ActivationInfo.class.getClassLoader());
        loginInfo = parcel.readParcelable(LoginInfo.class.getClassLoader());
    }

    /**
     * Called once the profile has been loaded: the time left on a pending verification counts
     * from now.
     */
    public void initialize() {
        // Gson does not fill the transient receivedAt, so after parsing it is 0 and getElapsedTime
        // reports 0. Setting the same remaining time again stamps receivedAt with the current
        // time. Calling this a second time restarts the count from zero.
        if (verificationAction != null) {
            verificationAction.setRemainingTime(verificationAction.getRemainingTime());
        }
    }

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the same value as getUserId.
     */
    public String getUserToken() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public int getAccountType() {
        return accountType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the same field as getUsername, and setUserName changes what both getters return.
     */
    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getChildId() {
        return childId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public String getLinkedAccount() {
        return linkedAccount;
    }

    public int getCardCount() {
        return cardCount;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public VerificationAction getVerificationAction() {
        return verificationAction;
    }

    public void setVerificationAction(VerificationAction verificationAction) {
        this.verificationAction = verificationAction;
    }

    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * No file descriptors are written, so no content flags are needed.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire layout that the private Parcel constructor reads back.
        parcel.writeInt(id);
        parcel.writeString(userId);
        parcel.writeInt(userType);
        parcel.writeInt(accountType);
        parcel.writeString(username);
        parcel.writeString(email);
        parcel.writeInt(childId);
        parcel.writeString(segmentId);
        parcel.writeString(linkedAccount);
        parcel.writeInt(cardCount);
        parcel.writeInt(deviceCount);
        parcel.writeParcelable(verificationAction, flags);
        parcel.writeParcelable(activationInfo, flags);
        parcel.writeParcelable(loginInfo, flags);
    }

    /**
     * Android locates the creator through this public static field named CREATOR; without it the
     * profile cannot be read back from a Parcel.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

        @Override
        public UserProfile createFromParcel(Parcel parcel) {
            return new UserProfile(parcel);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * State of an email activation still running: attemptCount seconds of maxAttempts have
     * passed, for the address pendingEmail.
     */
    public static class ActivationInfo implements Parcelable {
        /**
         * attemptCount and maxAttempts are parceled as longs to match their declared type. Reading
         * them as ints would shift every value after them.
         */
        @SerializedName("attemptCount")
        private long attemptCount;
        @SerializedName("maxAttempts")
        private long maxAttempts;
        @SerializedName("pendingEmail")
        private String pendingEmail;

        /**
         * The Parcel constructor is the only constructor, so instances come either from Gson or
         * from CREATOR.
         */
        private ActivationInfo(Parcel parcel) {
            attemptCount = parcel.readLong();
            maxAttempts = parcel.readLong();
            pendingEmail = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(attemptCount);
            parcel.writeLong(maxAttempts);
            parcel.writeString(pendingEmail);
        }

        public static final Parcelable.Creator<ActivationInfo> CREATOR = new Parcelable.Creator<ActivationInfo>() {

            @Override
            public ActivationInfo createFromParcel(Parcel parcel) {
                return new ActivationInfo(parcel);
            }

            @Override
            public ActivationInfo[] newArray(int size) {
                return new ActivationInfo[size];
            }
        };

        public long getAttemptCount() {
            return attemptCount;
        }

        public long getMaxAttempts() {
            return maxAttempts;
        }

        public String getPendingEmail() {
            return pendingEmail;
        }
    }

    /**
     * Tells whether the account logged in through a social provider rather than a password.
     */
    public static class LoginInfo implements Parcelable {
        @SerializedName("socialLogin")
        private boolean socialLogin;

        private LoginInfo(Parcel parcel) {
            // Parcel has no boolean primitive, so the flag travels as an int. Any nonzero value
            // reads as true, for example 1 written by writeToParcel gives true and 0 gives false.
            socialLogin = parcel.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(socialLogin ? 1 : 0);
        }

        public static final Parcelable.Creator<LoginInfo> CREATOR = new Parcelable.Creator<LoginInfo>() {

            @Override
            public LoginInfo createFromParcel(Parcel parcel) {
                return new LoginInfo(parcel);
            }

            @Override
            public LoginInfo[] newArray(int size) {
                return new LoginInfo[size];
            }
        };

        public boolean isSocialLogin() {
            return socialLogin;
        }
    }
}
