// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.data.BarDataSet): a data set of (possibly
// stacked) bars. Its range covers the positive and negative parts of every stack.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public void calcMinMax() {
        super.calcMinMax();
        for (BarEntry e : mValues) {
            if (e == null || e.getYVals() == null) {
                continue;
            }
            float negative = 0f;
            float positive = 0f;
            for (float v : e.getYVals()) {
                if (v < 0) {
                    negative += v;
                } else {
                    positive += v;
                }
            }
            mYMin = Math.min(mYMin, negative);
            mYMax = Math.max(mYMax, positive);
        }
    }
}
