/*
 * Holds a single notification badge count with a read-only getter.
 */
package com.renretia.smartbuddy.model.user.notification;

public class NotificationBadge {

    private int badge;

    public int getBadge() {
        return badge;
    }
}
