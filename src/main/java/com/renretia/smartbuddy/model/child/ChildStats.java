/*
 * Holds a child's dashboard figures as parsed from JSON. Counters are boxed Integers, so a key
 * absent from the response stays null and can be told apart from a real zero. getTotalSpending
 * merges three spending sources into one figure. GoalProgress and ActivityStats are inner classes
 * for the goal and watch sections.
 */
package com.renretia.smartbuddy.model.child;

import com.google.gson.annotations.SerializedName;

public class ChildStats {

    @SerializedName("spending")
    private Integer spending;
    private Integer savings;
    private GoalProgress goals;
    private Integer stamps;
    private ActivityStats watch;
    private Integer allowance;

    /**
     * ccCardSpending and ezlinkSpending have no getters; getTotalSpending is their only reader.
     */
    @SerializedName("concessionCard")
    private Integer ccCardSpending;
    @SerializedName("ezlink")
    private Integer ezlinkSpending;


    /**
     * This constructor leaves both card-spending fields null, so an object built here reports only
     * the plain spending in getTotalSpending.
     */
    public ChildStats(Integer spending, Integer savings, GoalProgress goals, Integer stamps, ActivityStats watch, Integer allowance) {
        this.spending = spending;
        this.savings = savings;
        this.goals = goals;
        this.stamps = stamps;
        this.watch = watch;
        this.allowance = allowance;
    }

    // Null when no spending source is present
    public Integer getTotalSpending() {
        // Starts at null and switches to 0 only when a source is found. Examples: spending 200,
        // concession 50, ezlink 30 gives 280; spending null, concession 150, ezlink null gives
        // 150. The sum wraps on int overflow.
        Integer total = null;
        if (spending != null) {
            total = spending;
        }
        if (ccCardSpending != null) {
            if (total == null) {
                total = 0;
            }
            total += ccCardSpending;
        }
        if (ezlinkSpending != null) {
            if (total == null) {
                total = 0;
            }
            total += ezlinkSpending;
        }
        return total;
    }

    public Integer getSavings() {
        return savings;
    }

    public GoalProgress getGoals() {
        return goals;
    }

    public void setGoals(GoalProgress goals) {
        this.goals = goals;
    }

    public Integer getStamps() {
        return stamps;
    }

    public ActivityStats getWatch() {
        return watch;
    }

    public void setWatch(ActivityStats watch) {
        this.watch = watch;
    }

    public Integer getAllowance() {
        return allowance;
    }

    /**
     * Non-static inner class, so code outside ChildStats must build it from an instance, as in
     * stats.new GoalProgress(...). Only amountTarget has a getter.
     */
    public class GoalProgress {
        @SerializedName("goalName")
        private String name;
        @SerializedName("goalLogo")
        private String logo;
        private int amountTarget;
        private int earnedAmount;

        public GoalProgress(String name, String logo, int amountTarget, int earnedAmount) {
            this.name = name;
            this.logo = logo;
            this.amountTarget = amountTarget;
            this.earnedAmount = earnedAmount;
        }

        public int getAmountTarget() {
            return amountTarget;
        }
    }

    /**
     * Inner class like GoalProgress; calories and distances are stored as doubles but only steps
     * is exposed.
     */
    public class ActivityStats {
        private double calories;
        private double distances;
        private int steps;

        public ActivityStats(double calories, double distances, int steps) {
            this.calories = calories;
            this.distances = distances;
            this.steps = steps;
        }

        public int getSteps() {
            return steps;
        }
    }



}
