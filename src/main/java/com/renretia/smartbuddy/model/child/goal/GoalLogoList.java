/*
 * Gson wrapper for a logo list response, which reads the logos from the JSON data array.
 */
package com.renretia.smartbuddy.model.child.goal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoalLogoList {

    @SerializedName("data")
    private List<GoalLogo> logos;

    public List<GoalLogo> getLogos() {
        return logos;
    }
}
