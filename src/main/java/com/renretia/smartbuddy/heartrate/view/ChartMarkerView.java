/*
 * Chart marker that shows the highlighted point's value as a whole number and places itself above
 * that point. refreshContent stores the value that getOffset needs, and getOffset also reads the
 * height given to setHeight, so setHeight should be called before the marker is drawn.
 */
package com.renretia.smartbuddy.heartrate.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.nets.smartbuddy.R;

public class ChartMarkerView extends MarkerView {
    private int value = 0;
    private int height;

    private TextView contentView;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentView = findViewById(R.id.txt_content);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // Candle entries show their high, and other entries show their y value; both are cut to an
        // int for the offset.
        if (entry instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) entry;
            value = (int) ce.getHigh();
            contentView.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            value = (int) entry.getY();
            contentView.setText("" + Utils.formatNumber(entry.getY(), 0, true));
        }
        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // The marker rises by its own height plus twice the gap between height and value, and is
        // centred horizontally. For example, height 200 and value 80 give a ratio of 120, so the
        // offset is (-width/2, -(markerHeight + 240)).
        int ratio = height - value;
        return new MPPointF(-(getWidth() / 2), -(getHeight() + (ratio * 2)));
    }
}
