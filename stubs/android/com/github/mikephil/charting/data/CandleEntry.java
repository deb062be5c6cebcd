// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.data.CandleEntry): an open/close/high/low
// entry; its y is the middle of high and low.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    private float mShadowHigh;

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
        mShadowHigh = shadowH;
    }

    public float getHigh() {
        return mShadowHigh;
    }
}
