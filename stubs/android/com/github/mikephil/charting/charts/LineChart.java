// Stand-in for MPAndroidChart 3.0.3 (com.github.mikephil.charting.charts.LineChart): draws each data set as a
// line through its entries (straight, stepped or as horizontal bezier curves), with the area below it
// filled by the fill drawable (or its colour) when filling is on, and a circle on each point. A touched
// entry gets the highlight line and the marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xRangePadding() {
        return 0f;
    }

    @Override
    protected float dataYMin() {
        return mData.getYMin();
    }

    @Override
    protected float dataYMax() {
        return mData.getYMax();
    }

    /**
     * Value labels are never drawn here, while MPAndroidChart draws each entry's value when the
     * set's value drawing is on.
     */
    @Override
    protected void drawData(Canvas canvas) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            drawDataSet(canvas, set);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        float[] xs = new float[count];
        float[] ys = new float[count];
        int n = 0;
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            if (e == null) {
                continue;
            }
            xs[n] = pixelX(e.getX());
            ys[n] = pixelY(e.getY() * mPhaseY);
            n++;
        }
        if (n == 0) {
            return;
        }

        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int j = 1; j < n; j++) {
            if (set.getMode() == LineDataSet.Mode.STEPPED) {
                line.lineTo(xs[j], ys[j - 1]);
                line.lineTo(xs[j], ys[j]);
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                line.lineTo(xs[j], ys[j]);
            } else {
                float cx = (xs[j - 1] + xs[j]) / 2f;
                line.cubicTo(cx, ys[j - 1], cx, ys[j], xs[j], ys[j]);
            }
        }

        if (set.isDrawFilledEnabled()) {
            // The fill base is fixed here, at zero when the whole data spans zero and at the
            // content bottom otherwise; MPAndroidChart asks the set's fill formatter.
            float fillY = mData.getYMin() < 0f && mData.getYMax() > 0f
                    ? pixelY(0f) : mViewPortHandler.contentBottom();
            Path fill = new Path(line);
            fill.lineTo(xs[n - 1], fillY);
            fill.lineTo(xs[0], fillY);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int save = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) xs[0], (int) mViewPortHandler.contentTop(),
                        (int) xs[n - 1], (int) mViewPortHandler.contentBottom());
                drawable.draw(canvas);
                canvas.restoreToCount(save);
            } else {
                // The fill uses the line colour at a fixed alpha of 85 here, ignoring the set's
                // own fill colour and fill alpha, which MPAndroidChart uses.
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getColor());
                mRenderPaint.setAlpha(85);
                canvas.drawPath(fill, mRenderPaint);
                mRenderPaint.setAlpha(255);
            }
        }

        if (set.getLineWidth() > 0f) {
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(line, mRenderPaint);
        }

        if (set.isDrawCirclesEnabled()) {
            // The circle radius is fixed at 4 dp, with a hole half that size, ignoring the set's
            // circle and hole radius settings.
            float radius = dp(4f);
            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < n; j++) {
                mRenderPaint.setColor(set.getCircleColor(j));
                canvas.drawCircle(xs[j], ys[j], radius, mRenderPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mRenderPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(xs[j], ys[j], radius / 2f, mRenderPaint);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlightIndex < 0 || mData.getDataSetCount() == 0) {
            return;
        }
        ILineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (set == null || mHighlightIndex >= set.getEntryCount()) {
            return;
        }
        Entry e = set.getEntryForIndex(mHighlightIndex);
        float x = pixelX(e.getX());
        float y = pixelY(e.getY() * mPhaseY);
        mHighlight.setDraw(x, y);

        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(set.getHighLightColor());
        mRenderPaint.setStrokeWidth(dp(set.getHighlightLineWidth()));
        // The vertical line is always drawn here, whereas MPAndroidChart draws it only when the
        // set's vertical highlight indicator is on.
        canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mRenderPaint);
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mRenderPaint);
        }
        if (mMarker != null) {
            mMarker.refreshContent(e, mHighlight);
            mMarker.draw(canvas, x, y);
        }
    }
}
