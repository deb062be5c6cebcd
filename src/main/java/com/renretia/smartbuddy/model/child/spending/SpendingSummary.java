/*
 * Gson model of spending totals: the overall spent amount and allowance, plus two per-card spent
 * amounts read from the JSON keys named in their annotations. Each value defaults to 0 when its
 * key is absent.
 */
package com.renretia.smartbuddy.model.child.spending;

import com.google.gson.annotations.SerializedName;

public class SpendingSummary {

    @SerializedName("spentAmount")
    private float spentAmount;

    @SerializedName("totalAllowance")
    private float totalAllowance;

    @SerializedName("concessionCard")
    private float ccSpentAmount;

    @SerializedName("ezlink")
    private float ezSpentAmount;

    public float getSpentAmount() {
        return spentAmount;
    }

    public float getTotalAllowance() {
        return totalAllowance;
    }

    public float getCcSpentAmount() {
        return ccSpentAmount;
    }

    public float getEzSpentAmount() {
        return ezSpentAmount;
    }
}
