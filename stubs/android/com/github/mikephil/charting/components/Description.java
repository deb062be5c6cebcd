// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.components.Description): the text drawn in
// the chart's bottom right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public Description() {
        mTextSize = 8f;
    }

    public String getText() {
        return text;
    }
}
