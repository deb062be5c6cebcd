/*
 * Savings figures, where getTotal adds the savings and stamp amounts: 12.5 plus 3 gives 15.5.
 */
package com.renretia.smartbuddy.model.child.savings;

public class SavingsSummary {
    private float savings;
    private float stamp;

    public float getSavings() {
        return savings;
    }

    public float getStamp() {
        return stamp;
    }

    public float getTotal() {
        return savings + stamp;
    }
}
