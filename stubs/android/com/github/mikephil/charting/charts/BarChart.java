// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.charts.BarChart): draws each entry as a bar
// centred on its x, bar width in x units from the BarData; a stacked entry is drawn as its segments on top of
// each other (negative ones below 0), each segment in the data set's colour of its stack index. The text
// of each value (each segment for stacks) comes from the data set's value formatter and is drawn above it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws each visible data set's bars and then its value texts, in pixels from the parent's pixelX
 * and pixelY, with the y range stretched to include 0.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xRangePadding() {
        // Always pads by half a bar, which MPAndroidChart does only after setFitBars(true); by
        // default it leaves the outer bars half outside the range.
        return mData.getBarWidth() / 2f;
    }

    @Override
    protected float dataYMin() {
        return Math.min(0f, mData.getYMin());
    }

    @Override
    protected float dataYMax() {
        return Math.max(0f, mData.getYMax());
    }

    @Override
    protected void drawData(Canvas canvas) {
        float halfWidth = mData.getBarWidth() / 2f;
        mBarPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (e == null) {
                    continue;
                }
                float left = pixelX(e.getX() - halfWidth);
                float right = pixelX(e.getX() + halfWidth);
                float[] vals = e.getYVals();
                if (vals == null) {
                    mBarPaint.setColor(set.getColor(j));
                    drawBar(canvas, left, right, 0f, e.getY() * mPhaseY);
                } else {
                    float positive = 0f;
                    float negative = 0f;
                    for (int k = 0; k < vals.length; k++) {
                        float from;
                        float to;
                        if (vals[k] >= 0f) {
                            from = positive;
                            to = positive + vals[k];
                            positive = to;
                        } else {
                            from = negative;
                            to = negative + vals[k];
                            negative = to;
                        }
                        mBarPaint.setColor(set.getColor(k));
                        drawBar(canvas, left, right, from * mPhaseY, to * mPhaseY);
                    }
                }
            }
            // Values are drawn right after each set's own bars, so a later set's bars can cover
            // them; MPAndroidChart draws all values after all data.
            drawValues(canvas, set, i);
        }
    }

    private void drawBar(Canvas canvas, float left, float right, float from, float to) {
        float top = pixelY(Math.max(from, to));
        float bottom = pixelY(Math.min(from, to));
        canvas.drawRect(left, top, right, bottom, mBarPaint);
    }

    private void drawValues(Canvas canvas, IBarDataSet set, int dataSetIndex) {
        if (set.getValueTextSize() <= 0f) {
            return;
        }
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTypeface(set.getValueTypeface());
        float offset = dp(4.5f);
        for (int j = 0; j < set.getEntryCount(); j++) {
            BarEntry e = set.getEntryForIndex(j);
            if (e == null) {
                continue;
            }
            float x = pixelX(e.getX());
            float[] vals = e.getYVals();
            if (vals == null) {
                drawValue(canvas, set, format(set, e.getY(), e, dataSetIndex), x, e.getY() * mPhaseY, e.getY() >= 0, offset);
            } else {
                float positive = 0f;
                float negative = 0f;
                for (float v : vals) {
                    float top;
                    if (v >= 0f) {
                        positive += v;
                        top = positive;
                    } else {
                        negative += v;
                        top = negative;
                    }
                    drawValue(canvas, set, format(set, v, e, dataSetIndex), x, top * mPhaseY, v >= 0, offset);
                }
            }
        }
    }

    private String format(IBarDataSet set, float value, BarEntry e, int dataSetIndex) {
        IValueFormatter formatter = set.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(value, e, dataSetIndex, mViewPortHandler);
        }
        return Utils.formatNumber(value, value == (long) value ? 0 : 1, true);
    }

    private void drawValue(Canvas canvas, IBarDataSet set, String text, float x, float y, boolean above, float offset) {
        if (text == null || text.isEmpty()) {
            return;
        }
        float py = pixelY(y);
        Paint.FontMetrics fm = mValuePaint.getFontMetrics();
        canvas.drawText(text, x, above ? py - offset : py + offset - fm.ascent, mValuePaint);
    }

    @Override
    protected void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlightIndex < 0 || mData.getDataSetCount() == 0) {
            return;
        }
        IBarDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (set == null || mHighlightIndex >= set.getEntryCount()) {
            return;
        }
        BarEntry e = set.getEntryForIndex(mHighlightIndex);
        float x = pixelX(e.getX());
        float y = pixelY(e.getY() * mPhaseY);
        // Only the marker is drawn; MPAndroidChart's renderer also shades the highlighted bar.
        mHighlight.setDraw(x, y);
        if (mMarker != null) {
            mMarker.refreshContent(e, mHighlight);
            mMarker.draw(canvas, x, y);
        }
    }
}
