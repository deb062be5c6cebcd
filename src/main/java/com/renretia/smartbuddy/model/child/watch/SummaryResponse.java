/*
 * Holds a summary response: a range and one data object with steps, distances and calories; only
 * the data and its three values have getters.
 */
package com.renretia.smartbuddy.model.child.watch;

public class SummaryResponse {
    private String[] range;
    private SummaryData data;

    public SummaryData getData() {
        return data;
    }

    public class SummaryData {
        private int steps;
        private double distances;
        private double calories;

        public int getSteps() {
            return steps;
        }

        public double getDistances() {
            return distances;
        }

        public double getCalories() {
            return calories;
        }
    }
}
