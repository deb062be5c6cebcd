// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.charts.BarLineChartBase): a chart with an
// x axis and left/right y axes. It works out the ranges (hand-set axis ends win), the label values
// (nice steps, at least the granularity apart), the offsets the labels and legend need, and draws the
// axes, grid, legend and description around the data its subclass draws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Each draw recomputes the axis ranges, label values and legend entries first, then the content
 * offsets from their measured sizes, and only then draws, since pixelX and pixelY read both the
 * ranges and the offsets. Subclasses give the data's extent and draw the data and the highlight;
 * only the data is clipped to the content rectangle.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private static final int COLOR_NONE = 1122867;

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected boolean mScaleEnabled = true;
    protected boolean mDrawGridBackground = false;
    protected Paint mGridBackgroundPaint;
    // Set in init(), which Chart's constructor calls before this class's field initializers run.
    protected Paint mLabelPaint;
    protected Paint mLinePaint;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Only stored: this stub has no zoom gestures, while MPAndroidChart turns pinch zoom on both
     * axes on or off with it.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Space added on both x ends of the data (half a bar for bar charts). */
    protected abstract float xRangePadding();

    /** The lowest value the data reaches from its baseline (bars start at 0). */
    protected abstract float dataYMin();

    protected abstract float dataYMax();

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawHighlight(Canvas canvas);

    @Override
    protected int entryIndexAt(float touchX) {
        // Looks only at the first data set and the nearest x; MPAndroidChart picks the closest
        // entry over all data sets.
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(0);
        if (set == null) {
            return -1;
        }
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (e == null) {
                continue;
            }
            float distance = Math.abs(pixelX(e.getX()) - touchX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = j;
            }
        }
        return best;
    }

    // ---- value to pixel ----

    protected float pixelX(float x) {
        float range = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        return mViewPortHandler.contentLeft()
                + (x - mXAxis.mAxisMinimum) / range * mViewPortHandler.contentWidth();
    }

    protected float pixelY(float y) {
        // Every data set is placed on the left axis scale here; MPAndroidChart maps each set by
        // its own axis dependency, so right-axis data can have its own range.
        float range = mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum;
        return mViewPortHandler.contentBottom()
                - (y - mAxisLeft.mAxisMinimum) / range * mViewPortHandler.contentHeight();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calculateRanges();
        List<Float> xValues = axisValues(mXAxis);
        List<Float> yValues = axisValues(mAxisLeft);
        List<LegendEntry> legendEntries = legendEntries();
        calculateOffsets(xValues, yValues, legendEntries);

        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawGrid(canvas, xValues, yValues);

        int save = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(save);

        drawAxes(canvas, xValues, yValues);
        drawLegend(canvas, legendEntries);
        drawDescription(canvas);
        drawHighlight(canvas);
    }

    private void calculateRanges() {
        float padding = xRangePadding();
        mXAxis.calculate(mData.getXMin() - padding, mData.getXMax() + padding);

        float min = dataYMin();
        float max = dataYMax();
        float range = Math.abs(max - min);
        calculateY(mAxisLeft, min, max, range);
        calculateY(mAxisRight, min, max, range);
    }

    private static void calculateY(YAxis axis, float min, float max, float range) {
        // 10% space above and below the data, unless the end was set by hand
        float lower = axis.isAxisMinCustom() ? axis.getAxisMinimum() : min - range * 0.1f;
        float upper = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : max + range * 0.1f;
        axis.calculate(lower, upper);
    }

    /** The values that get a label: a rounded step, at least the granularity when that is on. */
    protected List<Float> axisValues(AxisBase axis) {
        List<Float> values = new ArrayList<>();
        float min = axis.mAxisMinimum;
        float max = axis.mAxisMaximum;
        double range = Math.abs(max - min);
        int labelCount = axis.getLabelCount();
        if (labelCount == 0 || range <= 0 || Double.isInfinite(range)) {
            return values;
        }
        double interval = roundToNextSignificant(range / labelCount);
        if (axis.isGranularityEnabled()) {
            interval = Math.max(interval, axis.getGranularity());
        }
        if (!(interval > 0) || Double.isInfinite(interval)) {
            return values;
        }
        double magnitude = Math.pow(10, (int) Math.log10(interval));
        int sigDigit = (int) (interval / magnitude);
        if (sigDigit > 5) {
            interval = Math.floor(10 * magnitude);
        }
        if (interval <= 0) {
            return values;
        }
        double first = Math.ceil(min / interval) * interval;
        double last = Math.floor(max / interval) * interval;
        for (double v = first; v <= last + interval * 1e-6 && values.size() < 100; v += interval) {
            values.add((float) (v == 0.0 ? 0.0 : v));
        }
        return values;
    }

    private static double roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0;
        }
        float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        double magnitude = Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }

    private void applyTextStyle(Paint paint, com.github.mikephil.charting.components.ComponentBase component) {
        paint.setTextSize(dp(component.getTextSize()));
        paint.setColor(component.getTextColor());
        paint.setTypeface(component.getTypeface());
    }

    private float maxLabelWidth(YAxis axis, List<Float> values) {
        applyTextStyle(mLabelPaint, axis);
        float width = 0f;
        for (float v : values) {
            String label = axis.getFormattedLabel(v);
            if (label != null) {
                width = Math.max(width, mLabelPaint.measureText(label));
            }
        }
        return width;
    }

    private float xLabelHeight(List<Float> xValues) {
        applyTextStyle(mLabelPaint, mXAxis);
        float width = 0f;
        for (float v : xValues) {
            String label = mXAxis.getFormattedLabel(v);
            if (label != null) {
                width = Math.max(width, mLabelPaint.measureText(label));
            }
        }
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        return (float) (Math.abs(width * Math.sin(angle)) + Math.abs(height * Math.cos(angle)));
    }

    private void calculateOffsets(List<Float> xValues, List<Float> yValues, List<LegendEntry> legendEntries) {
        float minOffset = dp(10f);
        // Each side starts at 10dp, and label and legend space is added on top; MPAndroidChart
        // instead takes the larger of its 15dp minimum offset and the space needed.
        float left = minOffset;
        float right = minOffset;
        float top = minOffset;
        float bottom = minOffset;
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            left += maxLabelWidth(mAxisLeft, yValues) + dp(mAxisLeft.getXOffset()) + dp(4f);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            right += maxLabelWidth(mAxisRight, yValues) + dp(mAxisRight.getXOffset()) + dp(4f);
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float labelSpace = xLabelHeight(xValues) + dp(mXAxis.getYOffset());
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) {
                top += labelSpace;
            }
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) {
                bottom += labelSpace;
            }
        }
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled() && !legendEntries.isEmpty()) {
            applyTextStyle(mLabelPaint, mLegend);
            Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
            float legendHeight = Math.max(fm.descent - fm.ascent, dp(mLegend.getFormSize())) + dp(mLegend.getYOffset());
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                top += legendHeight;
            } else {
                bottom += legendHeight;
            }
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(left + dp(mExtraLeftOffset), top + dp(mExtraTopOffset),
                right + dp(mExtraRightOffset), bottom + dp(mExtraBottomOffset));
    }

    private void drawGrid(Canvas canvas, List<Float> xValues, List<Float> yValues) {
        mLinePaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mXAxis.getGridColor());
            for (float v : xValues) {
                float x = pixelX(v);
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
            }
        }
        // Only the left axis draws horizontal grid lines; in MPAndroidChart an enabled right axis
        // draws its own as well.
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mAxisLeft.getGridColor());
            for (float v : yValues) {
                float y = pixelY(v);
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            }
        }
    }

    private void drawAxes(Canvas canvas, List<Float> xValues, List<Float> yValues) {
        RectF content = mViewPortHandler.getContentRect();
        mLinePaint.setStrokeWidth(dp(1f));

        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() != XAxis.XAxisPosition.TOP
                    && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
            float axisY = bottom ? content.bottom : content.top;
            if (mXAxis.isDrawAxisLineEnabled()) {
                mLinePaint.setColor(mXAxis.getAxisLineColor());
                canvas.drawLine(content.left, axisY, content.right, axisY, mLinePaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                applyTextStyle(mLabelPaint, mXAxis);
                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
                float angle = mXAxis.getLabelRotationAngle();
                for (float v : xValues) {
                    String label = mXAxis.getFormattedLabel(v);
                    if (label == null || label.isEmpty()) {
                        continue;
                    }
                    float x = pixelX(v);
                    float labelWidth = mLabelPaint.measureText(label);
                    double rad = Math.toRadians(angle);
                    float rotatedHeight = (float) (Math.abs(labelWidth * Math.sin(rad))
                            + Math.abs((fm.descent - fm.ascent) * Math.cos(rad)));
                    float centerY = bottom
                            ? axisY + dp(mXAxis.getYOffset()) + rotatedHeight / 2f
                            : axisY - dp(mXAxis.getYOffset()) - rotatedHeight / 2f;
                    int save = canvas.save();
                    canvas.translate(x, centerY);
                    canvas.rotate(angle);
                    canvas.drawText(label, 0f, -(fm.ascent + fm.descent) / 2f, mLabelPaint);
                    canvas.restoreToCount(save);
                }
            }
        }

        drawYAxis(canvas, mAxisLeft, yValues, content.left, Paint.Align.RIGHT, -1);
        // The right labels reuse the left axis values, while MPAndroidChart computes values for
        // each axis from its own range.
        drawYAxis(canvas, mAxisRight, yValues, content.right, Paint.Align.LEFT, 1);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, List<Float> values, float axisX, Paint.Align align, int side) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(axis.getAxisLineColor());
            canvas.drawLine(axisX, mViewPortHandler.contentTop(), axisX, mViewPortHandler.contentBottom(), mLinePaint);
        }
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        applyTextStyle(mLabelPaint, axis);
        mLabelPaint.setTextAlign(align);
        Rect bounds = new Rect();
        float labelX = axisX + side * (dp(axis.getXOffset()) + dp(4f));
        for (float v : values) {
            String label = axis.getFormattedLabel(v);
            if (label == null || label.isEmpty()) {
                continue;
            }
            mLabelPaint.getTextBounds(label, 0, label.length(), bounds);
            canvas.drawText(label, labelX, pixelY(v) + bounds.height() / 2f, mLabelPaint);
        }
    }

    /** The custom legend entries, or one entry per data set (its label and first colour). */
    private List<LegendEntry> legendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        if (!mLegend.isEnabled()) {
            return entries;
        }
        if (mLegend.isLegendCustom()) {
            for (LegendEntry entry : mLegend.getEntries()) {
                if (entry != null && isDrawn(entry)) {
                    entries.add(entry);
                }
            }
        } else {
            // One entry per data set; MPAndroidChart gives a stacked bar set one entry per stack
            // label and colour.
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
                LegendEntry entry = new LegendEntry(set.getLabel(), Legend.LegendForm.DEFAULT,
                        Float.NaN, Float.NaN, null, set.getColor());
                if (isDrawn(entry)) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    private boolean isDrawn(LegendEntry entry) {
        boolean hasLabel = entry.label != null && !entry.label.isEmpty();
        boolean hasForm = entry.form != null && entry.form != Legend.LegendForm.NONE
                && entry.form != Legend.LegendForm.EMPTY && entry.formColor != COLOR_NONE
                && (Float.isNaN(entry.formSize) || entry.formSize > 0f);
        return hasLabel || hasForm;
    }

    private void drawLegend(Canvas canvas, List<LegendEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        applyTextStyle(mLabelPaint, mLegend);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float formSpace = dp(mLegend.getFormToTextSpace());
        float entrySpace = dp(mLegend.getXEntrySpace());

        float total = 0f;
        for (int i = 0; i < entries.size(); i++) {
            total += entryWidth(entries.get(i), formSpace) + (i > 0 ? entrySpace : 0f);
        }
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                x = getWidth() - dp(mLegend.getXOffset()) - total;
                break;
            case CENTER:
                x = (getWidth() - total) / 2f;
                break;
            default:
                x = dp(mLegend.getXOffset());
                break;
        }
        float rowHeight = Math.max(textHeight, dp(mLegend.getFormSize()));
        float top = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
                ? dp(mLegend.getYOffset())
                : getHeight() - dp(mLegend.getYOffset()) - rowHeight;
        float centerY = top + rowHeight / 2f;

        Paint formPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < entries.size(); i++) {
            LegendEntry entry = entries.get(i);
            if (i > 0) {
                x += entrySpace;
            }
            float formSize = formSize(entry);
            if (formSize > 0f) {
                formPaint.setColor(entry.formColor);
                // DEFAULT is drawn as a circle; MPAndroidChart replaces it with the legend's form,
                // which is a square unless set.
                if (entry.form == Legend.LegendForm.CIRCLE || entry.form == Legend.LegendForm.DEFAULT) {
                    formPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x + formSize / 2f, centerY, formSize / 2f, formPaint);
                } else if (entry.form == Legend.LegendForm.LINE) {
                    formPaint.setStyle(Paint.Style.STROKE);
                    formPaint.setStrokeWidth(Float.isNaN(entry.formLineWidth) ? dp(3f) : dp(entry.formLineWidth));
                    canvas.drawLine(x, centerY, x + formSize, centerY, formPaint);
                } else {
                    formPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, formPaint);
                }
                x += formSize;
            }
            if (entry.label != null && !entry.label.isEmpty()) {
                if (formSize > 0f) {
                    x += formSpace;
                }
                canvas.drawText(entry.label, x, centerY - (fm.ascent + fm.descent) / 2f, mLabelPaint);
                x += mLabelPaint.measureText(entry.label);
            }
        }
    }

    private float formSize(LegendEntry entry) {
        if (entry.form == null || entry.form == Legend.LegendForm.NONE || entry.form == Legend.LegendForm.EMPTY
                || entry.formColor == COLOR_NONE) {
            return 0f;
        }
        float size = Float.isNaN(entry.formSize) ? mLegend.getFormSize() : entry.formSize;
        return size > 0f ? dp(size) : 0f;
    }

    private float entryWidth(LegendEntry entry, float formSpace) {
        float width = formSize(entry);
        if (entry.label != null && !entry.label.isEmpty()) {
            width += (width > 0f ? formSpace : 0f) + mLabelPaint.measureText(entry.label);
        }
        return width;
    }

    private void drawDescription(Canvas canvas) {
        if (!mDescription.isEnabled() || mDescription.getText() == null || mDescription.getText().isEmpty()) {
            return;
        }
        applyTextStyle(mLabelPaint, mDescription);
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), getWidth() - dp(mDescription.getXOffset()) - dp(10f),
                getHeight() - dp(mDescription.getYOffset()) - dp(10f), mLabelPaint);
    }
}
