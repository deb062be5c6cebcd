/*
 * One page of achieved goals, together with the URL of the next page.
 */
package com.renretia.smartbuddy.model.child.goal;

import java.util.ArrayList;

public class GoalsAchievedPage {
    private ArrayList<GoalsAchievedData> data;
    private String nextUrl;

    public ArrayList<GoalsAchievedData> getData() {
        return data;
    }

    public String getNextUrl() {
        return nextUrl;
    }

}
