/*
 * Represents one feed item as an Article plus the FeedSource it came from, both filled from parsed
 * data. It also carries two view flags, selection and checkbox visibility, which start false and
 * change only through their setters.
 */
package com.renretia.smartbuddy.model.user.feed;

import com.google.gson.annotations.SerializedName;

public class FeedEntry {

    private boolean isSelected = false;
    private boolean isShowCb = false;
    public static final String FILTER_MIXED = "mixed";
    public static final String FILTER_SCHOOL = "school";
    public static final String FILTER_ADS = "ads";

    /**
     * item and source have no setters, so they hold whatever the parser supplied and stay null if
     * it supplied nothing.
     */
    private Article item;

    private FeedSource source;

    public Article getItem() {
        return item;
    }

    public FeedSource getSource() {
        return source;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isShowCb() {
        return isShowCb;
    }

    public void setShowCb(boolean showCb) {
        isShowCb = showCb;
    }

    /**
     * A non-static inner class, so each instance belongs to an outer FeedEntry; several fields,
     * such as feedType, content and pulledTime, have no getter.
     */
    public class Article {
        private int id;
        private String title;
        private String shortDescription;
        private long createdTime;
        private String image;
        private String feedType;
        private String refUrl;
        private int categoryId;
        private long updatedTime;
        private String content;
        private String url;
        private long pulledTime;

        /**
         * The seen state is kept as a String read from key "isSeen", not as a boolean; setIsSeen
         * replaces only this local copy.
         */
        @SerializedName("isSeen")
        private String isSeen;

        public String getIsSeen() {
            return isSeen;
        }

        public void setIsSeen(String isSeen) {
            this.isSeen = isSeen;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public String getRefUrl() {
            return refUrl;
        }
    }

    public class FeedSource {
        private int id;
        private String name;
        private String logo;
        private String url;

        public int getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }
    }

}
