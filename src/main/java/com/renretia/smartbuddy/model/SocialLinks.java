/*
 * Holds one social or website link: a type string, with constants for the known modes and types,
 * and per-platform addresses read from the JSON "url" object.
 */
package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

public class SocialLinks {
    public static final String MODE_WEBSITE = "website";
    public static final String MODE_SOCIAL = "social";

    // social
    public static final String TYPE_FACEBOOK = "facebook";
    public static final String TYPE_TWITTER = "twitter";
    public static final String TYPE_LINKEDIN = "linkedin";
    //web
    public static final String TYPE_WEBSITE = "website";

    private String type;
    @SerializedName("url")
    private PlatformLinks link;

    public String getType() {
        return type;
    }

    public PlatformLinks getLink() {
        return link;
    }

    /**
     * Inner class that reads the "android" and "web" keys of the "url" object into separate
     * strings.
     */
    public class PlatformLinks {
        @SerializedName("android")
        private String androidLink;
        @SerializedName("web")
        private String webLink;

        public String getAndroidLink() {
            return androidLink;
        }

        public String getWebLink() {
            return webLink;
        }
    }
}
