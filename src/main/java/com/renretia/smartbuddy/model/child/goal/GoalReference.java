/*
 * Holds only a goal id, which is set once through the constructor.
 */
package com.renretia.smartbuddy.model.child.goal;

public class GoalReference {
    private int goalId;

    public GoalReference(int id) {
        this.goalId = id;
    }
}
