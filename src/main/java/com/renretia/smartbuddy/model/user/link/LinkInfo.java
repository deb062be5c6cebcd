/*
 * Holds a single url string with a read-only getter.
 */
package com.renretia.smartbuddy.model.user.link;

public class LinkInfo {
    private String url;

    public String getUrl() {
        return url;
    }
}
