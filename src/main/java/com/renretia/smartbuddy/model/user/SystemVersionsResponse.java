package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Current app versions for this platform. The first entry of versions is the latest release;
 * storeUrl is where to get it.
 */
public class SystemVersionsResponse {

    @SerializedName("versionInfo")
    private VersionInfo versionInfo;

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Screens read the version list as appVersions or versions, and the link as storeUrl or
     * updateUrl.
     */
    public static class VersionInfo {
        /**
         * May be null or empty; check before reading the first, latest entry.
         */
        @SerializedName("versions")
        private ArrayList<String> versions;
        @SerializedName("storeUrl")
        private String storeUrl;

        public ArrayList<String> getVersions() {
            return versions;
        }

        /**
         * The same list object as getVersions; changing it changes both.
         */
        public ArrayList<String> getAppVersions() {
            return versions;
        }

        public String getStoreUrl() {
            return storeUrl;
        }

        /**
         * Same value as getStoreUrl.
         */
        public String getUpdateUrl() {
            return storeUrl;
        }
    }
}
