/*
 * Generic Gson wrapper for one page of Data elements plus a nextUrl link; data stays null when the
 * JSON has no data key.
 */
package com.renretia.smartbuddy.model.child.stamp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PagedResponse<Data> {

    @SerializedName("data")
    @Expose
    private List<Data> data = null;

    @SerializedName("nextUrl")
    @Expose
    private String nextUrl;

    public List<Data> getData() {
        return data;
    }

}
