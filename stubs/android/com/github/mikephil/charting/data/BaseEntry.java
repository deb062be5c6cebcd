// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.data.BaseEntry): a y value.
package com.github.mikephil.charting.data;

public abstract class BaseEntry {
    private float y = 0f;

    public BaseEntry(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
