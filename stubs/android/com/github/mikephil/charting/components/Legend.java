// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.components.Legend): the row of legend
// entries under (or over) the chart. Custom entries replace the ones taken from the data sets.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    /**
     * CENTER is missing here, while MPAndroidChart's vertical alignment also offers it.
     */
    public enum LegendVerticalAlignment {
        TOP, BOTTOM
    }

    private LegendEntry[] mEntries = new LegendEntry[0];
    private LegendEntry[] mCustomEntries = null;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private boolean mDrawInside = false;
    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;
    private float mFormToTextSpace = 5f;

    /**
     * These sizes stay in dp here, while MPAndroidChart's Legend converts its text size and both
     * offsets to pixels.
     */
    public Legend() {
        mTextSize = 10f;
        mXOffset = 5f;
        mYOffset = 3f;
    }

    public void setCustom(LegendEntry[] entries) {
        mCustomEntries = entries;
    }

    public boolean isLegendCustom() {
        return mCustomEntries != null;
    }

    /** The entries drawn: the custom ones when set, else the ones computed from the data. */
    public LegendEntry[] getEntries() {
        return mCustomEntries != null ? mCustomEntries : mEntries;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        mHorizontalAlignment = value;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        mVerticalAlignment = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setDrawInside(boolean value) {
        mDrawInside = value;
    }

    public boolean isDrawInsideEnabled() {
        return mDrawInside;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public float getFormToTextSpace() {
        return mFormToTextSpace;
    }
}
