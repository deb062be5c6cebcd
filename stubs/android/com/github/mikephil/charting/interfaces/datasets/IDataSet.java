// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.interfaces.datasets.IDataSet): what a chart
// reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    void calcMinMax();

    int getColor();

    int getColor(int index);

    IValueFormatter getValueFormatter();

    float getValueTextSize();

    int getValueTextColor();

    Typeface getValueTypeface();

    boolean isVisible();
}
