/*
 * Gives fragments fixed string tags, read through getName.
 */
package com.renretia.smartbuddy.enums;

public enum FragmentTag {
    /**
     * Look tags up through getName, since it can differ from name(): for this constant it returns
     * "HealFragment".
     */
    HealthFragment("HealFragment"),
    ChildManagerFragment("ChildManagerFragment"),
    AddingChildOTPFragment("AddingChildOTPFragment"),
    AddingChildAdditionalInfoFragment("AddingChildAdditionalInfoFragment"),
    AddingChildAdditionalOTPFragment("AddingChildAdditionalOTPFragment"),
    AddingChildSuccessFragment("AddingChildSuccessFragment"),
    WatchSyncFragment("WatchSyncFragment"),
    AddingChildCheckListFragment("AddingChildCheckListFragment");

    private String name;

    FragmentTag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
