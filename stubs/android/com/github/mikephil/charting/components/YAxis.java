// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.components.YAxis): a vertical axis, left
// or right of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency position) {
        // The position is ignored here; MPAndroidChart keeps it as the axis dependency.
        mXOffset = 0f;
    }
}
