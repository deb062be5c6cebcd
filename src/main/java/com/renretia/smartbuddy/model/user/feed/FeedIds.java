/*
 * Wraps a list of integer ids mapped to JSON key "ids"; the constructor stores the given list
 * reference as is.
 */
package com.renretia.smartbuddy.model.user.feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedIds {

    @SerializedName("ids")
    private List<Integer> ids;

    public FeedIds(List<Integer> ids) {
        this.ids = ids;
    }
}
