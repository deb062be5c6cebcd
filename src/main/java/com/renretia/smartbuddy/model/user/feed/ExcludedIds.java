/*
 * Wraps a list of integer ids mapped to JSON key "excludeIds"; the constructor stores the given
 * list reference without copying it.
 */
package com.renretia.smartbuddy.model.user.feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExcludedIds {

    @SerializedName("excludeIds")
    private List<Integer> excludeIds;

    public ExcludedIds(List<Integer> excludeIds) {
        this.excludeIds = excludeIds;
    }
}
