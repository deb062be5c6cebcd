/*
 * One page of Notification2 records taken from JSON key "data", plus a nextUrl string; the getters
 * return the stored references directly.
 */
package com.renretia.smartbuddy.model.user.notification;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationPage {

    @SerializedName("data")
    private List<Notification2> notifications;

    private String nextUrl;

    public List<Notification2> getNotifications() {
        return notifications;
    }

    public String getNextUrl() {
        return nextUrl;
    }
}
