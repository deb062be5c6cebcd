/*
 * Holds a url and a timeout; only the url has a getter.
 */
package com.renretia.smartbuddy.model.user.firmware;

public class DownloadInfo {

    private String url;
    private int timeout;

    public String getUrl() {
        return url;
    }
}
