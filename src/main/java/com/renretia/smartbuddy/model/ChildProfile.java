/*
 * Request model for a child's profile that is only written through setters and then serialized by
 * Gson under field names, except the date of birth, which goes out as "dob". avatarAction is a
 * free string; the two constants supply "update" and "delete", but nothing here enforces them.
 */
package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;

public class ChildProfile {

    public static final String ARG_UPDATE_AVATAR_ACTION = "update";
    public static final String ARG_DELETE_AVATAR_ACTION = "delete";

    private String childName;
    private String avatar;
    private String avatarAction;

    /**
     * The field name is misspelled, but the JSON key is "dob", so renaming the field alone does
     * not change the payload.
     */
    @SerializedName("dob")
    private String dateOfBrith;

    private ChildHealthProfile healthProfile;

    private String schoolId;
    private String schoolLevel;

    /**
     * No setter exists for gender in this class, so it serializes as 0 unless set by other means.
     */
    private int gender;

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatarAction(String avatarAction) {
        this.avatarAction = avatarAction;
    }

    public void setHealthProfile(ChildHealthProfile healthProfile) {
        this.healthProfile = healthProfile;
    }

    public void setDateOfBrith(String dateOfBrith) {
        this.dateOfBrith = dateOfBrith;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolLevel(String schoolLevel) {
        this.schoolLevel = schoolLevel;
    }
}
