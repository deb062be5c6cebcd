/*
 * Models one notification with its content and category, plus seen and pushed state that is stored
 * as int flags. Only the id, the seen state and the content are exposed at the top level.
 */
package com.renretia.smartbuddy.model.user.notification;

public class Notification2 {
    private int id;
    private NotificationContent info;
    private long lastTravelledTime;

    private int travelCounter;

    private int isSeen;
    private long seenTime;

    private int isPushed;
    private String trackCode;

    public int getId() {
        return id;
    }

    /**
     * Any non-zero value counts as seen; setSeen writes back only 1 or 0.
     */
    public boolean isSeen() {
        return isSeen != 0;
    }

    public void setSeen(boolean seen) {
        isSeen = seen ? 1 : 0;
    }

    public NotificationContent getInfo() {
        return info;
    }

    public class NotificationContent {
        private String type;
        private String title;
        private String content;
        private String url;
        private NotificationCategory category;
        private long createdTime;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public NotificationCategory getCategory() {
            return category;
        }
    }

    /**
     * Only name and iconUrl are readable; allowDelete and isDeleted are int flags with no
     * accessor.
     */
    public class NotificationCategory {
        private int id;
        private String name;
        private String iconUrl;
        private String description;
        private int allowDelete;
        private int isDeleted;

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
