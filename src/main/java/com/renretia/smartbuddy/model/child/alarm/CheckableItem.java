/*
 * A selectable entry with an id, a title and a checked flag. AlarmInfo.sameDays compares lists of
 * these position by position, so their order matters.
 */
package com.renretia.smartbuddy.model.child.alarm;

public class CheckableItem {

    private int id;
    /**
     * Defaults to "" for the empty constructor, but the three-argument constructor can store null.
     */
    private String title = "";
    private boolean isChecked;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public CheckableItem(int id, String title, boolean isChecked) {
        this.id = id;
        this.title = title;
        this.isChecked = isChecked;
    }

    public CheckableItem() {
    }

}
