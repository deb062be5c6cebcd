/*
 * Gson model that holds the link string of a single goal logo.
 */
package com.renretia.smartbuddy.model.child.goal;

public class GoalLogo {
    private String link;

    public String getLink() {
        return link;
    }
}
