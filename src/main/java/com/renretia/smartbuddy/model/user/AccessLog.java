package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of the account activity log; nextUrl points at the following page and is empty on the
 * last one.
 */
public class AccessLog {

    @SerializedName("items")
    private ArrayList<AccessLogItem> items;
    @SerializedName("nextUrl")
    private String nextUrl;

    /**
     * This is null when the page has no items field.
     */
    public ArrayList<AccessLogItem> getItems() {
        return items;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    /**
     * One activity: type is an upper-case code (e.g. "ADDNEWCHILD"), timestamp is in epoch seconds.
     * content holds the description once per display level, the first entry for level 1.
     */
    public static class AccessLogItem {
        @SerializedName("type")
        private String type;
        @SerializedName("title")
        private String title;
        @SerializedName("timestamp")
        private long timestamp;
        @SerializedName("content")
        private ArrayList<String> content;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * The description for the given display level; a level beyond the list gets the last
         * entry, and no content gives an empty text.
         */
        public String getContent(int level) {
            if (content == null || content.isEmpty()) {
                return "";
            }
            // The level is clamped to the list. With three entries, level 1 gives index 0, level 5
            // gives index 2, and level 0 or below gives index 0.
            int index = Math.max(0, Math.min(level - 1, content.size() - 1));
            return content.get(index);
        }
    }
}
