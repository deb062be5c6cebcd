/*
 * A horizontal range slider: a rounded track with a left thumb and an optional right thumb whose x
 * positions map linearly onto rangeMin..rangeMax. setSelectedRange only stores pending values; the
 * next onDraw, the first point where the width is known, turns them into pixel positions. Touches
 * pick a thumb on ACTION_DOWN, move it within the track and past no other thumb on ACTION_MOVE,
 * and report its value to the listener, snapped to minuteStep in time mode. All sizes start as
 * pixels for a 1080 px wide screen and are scaled once by scaleForScreen.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.nets.smartbuddy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TwoThumbSeekbar extends View {

    /**
     * Receives values while a thumb is dragged; when null, drags only move and redraw the thumbs.
     */
    public OnThumbChangeListener listener;
    /**
     * When true, values are hours with a fractional part, labels read HH:MM and callback values
     * are snapped.
     */
    boolean timeMode;
    private RectF trackRect;
    /**
     * Horizontal inset on both sides; the track spans trackLeft to getWidth() - trackLeft.
     */
    private float trackLeft;
    /**
     * Recomputed in every onDraw from the view height.
     */
    private float trackTop;
    private float trackHeight;
    private float cornerRadius;
    private Paint backgroundPaint;
    private Paint rangePaint;
    /**
     * Set in onDraw; touch handling uses the value from the last draw.
     */
    private float trackWidth;
    private float leftThumbX; // x coordinate for the left thumb
    private float rightThumbX; // x coordinate for the right thumb
    private float thumbRadius;
    /**
     * Half the side of the square hit box around each thumb centre.
     */
    private float touchRadius;
    private boolean leftDragging, rightDragging;
    private Paint thumbPaint, thumbGradientPaint;
    private RectF selectedRect;
    private float labelMargin;
    private Paint textPaint;
    private float textSize;
    /**
     * Value at the track's left end; rangeMax is the value at its right end.
     */
    private float rangeMin;
    private float rangeMax;
    /**
     * Hold values from setSelectedRange until onDraw can turn them into pixels; pendingUpdate
     * marks them as waiting.
     */
    private float pendingMin;
    private float pendingMax;
    private boolean pendingUpdate;
    /**
     * Set by the first scaleForScreen call so that later calls multiply by 1.
     */
    private boolean scaleApplied;
    private int trackColor;
    private int thumbColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private int textColor;
    private SimpleDateFormat dateFormat;
    /**
     * Snap step, in minutes, used by snapToStep.
     */
    private int minuteStep;
    private boolean showValue;
    private boolean showTextBelow = true;
    /**
     * When false the right thumb is not drawn, its own hit test starts no drag, and the filled
     * part runs from the track start to the left thumb.
     */
    private boolean secondThumbEnabled;
    private Typeface typeface;
    /**
     * Zero-pads to two digits, e.g. 7 becomes "07".
     */
    private String valueFormat;

    public TwoThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackRect = new RectF();
        // The sizes below are pixels for a 1080 px wide screen; initPaints ends by scaling them.
        trackLeft = 50F;
        trackTop = 50F;
        trackHeight = 25F;
        cornerRadius = 30F;
        backgroundPaint = new Paint();
        thumbPaint = new Paint();
        thumbRadius = 25F;
        thumbGradientPaint = new Paint();
        leftThumbX = trackLeft;
        touchRadius = 50F;
        labelMargin = 10;
        // Right thumb position until a setSelectedRange call is applied in onDraw.
        rightThumbX = 500F;
        selectedRect = new RectF();
        rangePaint = new Paint();
        textPaint = new Paint();
        textSize = 50F;
        rangeMin = 0.0F;
        // A day in hours; the max label shows 23:59 since (int) (0.99 * 60) = 59.
        rangeMax = 23.99F;
        valueFormat = "%1$02d";
        trackColor = ContextCompat.getColor(getContext(), R.color.duck_egg_blue_color);
        gradientStartColor = ContextCompat.getColor(getContext(), R.color.orange_color);
        gradientEndColor = ContextCompat.getColor(getContext(), R.color.orange_color);
        thumbColor = ContextCompat.getColor(getContext(), R.color.mid_blue_color);
        textColor = thumbColor;
        minuteStep = 10;
        secondThumbEnabled = true;
        typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.avenir_medium));
        timeMode = true;

        textPaint.setTypeface(typeface);
        // initPaints overwrites the thumb, gradient and text colors set above, so trackColor is
        // the only color from this block that gets used.
        initPaints();
    }

    public boolean isShowValue() {
        return showValue;
    }

    /**
     * Like the next four setters, this one doesn't invalidate; the change shows on the next redraw
     * or drag.
     */
    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    public void setRangeMinus(int minuteStep) {
        this.minuteStep = minuteStep;
    }

    public void setShowTextBelow(boolean showTextBelow) {
        this.showTextBelow = showTextBelow;
    }

    /**
     * Flag for displaying the second thumb
     *
     * @param secondThumbEnabled boolean
     */
    public void setShowSecondThumb(boolean secondThumbEnabled) {
        this.secondThumbEnabled = secondThumbEnabled;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Thumb x positions are kept, so after a range change the thumbs show different values until
     * setSelectedRange is called.
     */
    public void setRange(boolean timeMode, float rangeMin, float rangeMax) {
        this.timeMode = timeMode;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        invalidate();
    }

    /**
     * Only the minimum is clamped to the range; the maximum is stored as given. E.g. range
     * 0..23.99 with (-2, 10) stores 0 and 10.
     */
    public final void setSelectedRange(float selectedMin, float selectedMax) {

        float finalSelectedMin = selectedMin;
        if (finalSelectedMin > rangeMax) {
            finalSelectedMin = rangeMax;
        } else if (finalSelectedMin < rangeMin) {
            finalSelectedMin = rangeMin;
        }
        pendingUpdate = true;
        pendingMin = finalSelectedMin;
        pendingMax = selectedMax;
        invalidate();
    }

    /**
     * Re-initialize the views with its colors..Can be used when color changes happen dynamically
     */
    public final void reinitialize() {
        // initPaints calls scaleForScreen again, but scaleApplied makes that call scale by 1.
        initPaints();
        invalidate();
    }

    private void initPaints() {
        // Colors are re-read from resources on every call, so reinitialize picks up changed color
        // values.
        thumbColor = ContextCompat.getColor(getContext(), R.color.mid_blue_color);
        gradientStartColor = ContextCompat.getColor(getContext(), R.color.mid_blue_color);
        gradientEndColor = ContextCompat.getColor(getContext(), R.color.mid_blue_color);
        textColor = ContextCompat.getColor(getContext(), R.color.greyish_brown_color);

        // Initialize the paint for the background
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(trackColor);
        // Initialize the paint for the left thumb
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(thumbColor);
        // Initialize the gradient paint for the right thumb
        thumbGradientPaint.setStyle(Paint.Style.FILL);
        // Initialize the paint for the range
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setColor(thumbColor);
        // Initialize the paint for the text
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Scale for the screen
        scaleForScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres track plus thumb vertically, e.g. height 200, trackHeight 25 and thumbRadius 25
        // give trackTop 75.
        this.trackTop = (this.getHeight() - this.trackHeight - thumbRadius) / 2;
        // E.g. width 1080 with trackLeft 50 gives trackWidth 980.
        this.trackWidth = getWidth() - this.trackLeft * 2;
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            // Value to pixel: trackLeft + (value - rangeMin) * trackWidth / (rangeMax - rangeMin);
            // with range 0..24, inset 50 and width 980, value 12 gives x 540.
            this.leftThumbX = this.trackLeft + (this.pendingMin - this.rangeMin)
                    * this.trackWidth / (this.rangeMax - this.rangeMin);
            this.rightThumbX = this.trackLeft + (this.pendingMax - this.rangeMin)
                    * this.trackWidth / (this.rangeMax - this.rangeMin);
        }
        // Set trackRect boundaries
        trackRect = new RectF(this.trackLeft, this.trackTop, getWidth() - this.trackLeft, this.trackTop + this.trackHeight);
        // Draw the background
        if (null != canvas) {
            canvas.drawRoundRect(trackRect, this.cornerRadius, this.cornerRadius, backgroundPaint);
        }
        // Draw the first thumb
        if (null != canvas) {
            canvas.drawCircle(this.leftThumbX, this.trackTop + this.trackHeight / 2, this.thumbRadius, thumbPaint);
        }
        // Calculate text boundaries
        Rect bounds = new Rect();
        // Draw text above the thumb
        float yPadding = this.trackTop - this.thumbRadius / 2 - this.labelMargin;
        // Inverse of the value-to-pixel mapping, so x 540 in the example above gives back 12.
        float rightThumbValue = this.rangeMin
                + (this.rightThumbX - this.trackLeft) * (this.rangeMax - this.rangeMin) / this.trackWidth;
        float leftThumbValue = this.rangeMin
                + (this.leftThumbX - this.trackLeft) * (this.rangeMax - this.rangeMin) / this.trackWidth;
        String labelMin, labelMax, firstThumbLabel;
        String secondThumbLabel;

        if (timeMode) {
            // Whole hours and rounded minutes, e.g. 9.5 becomes 09:30.
            int rightHour = (int) rightThumbValue;
            int rightMinute = Math.round((rightThumbValue - rightHour) * 60);

            int hour = (int) leftThumbValue;
            int mins = Math.round((leftThumbValue - hour) * 60);
            secondThumbLabel = String.format(valueFormat, rightHour) + ":" + String.format(valueFormat, rightMinute);
            firstThumbLabel = String.format(valueFormat, hour) + ":" + String.format(valueFormat, mins);

            // Range labels truncate minutes rather than rounding them.
            labelMin = String.format(valueFormat, (int) this.rangeMin) + ":" + String.format(valueFormat, ((int) ((this.rangeMin - (int) this.rangeMin) * 60)));
            labelMax = String.format(valueFormat, (int) this.rangeMax) + ":" + String.format(valueFormat, ((int) ((this.rangeMax - (int) this.rangeMax) * 60)));
        } else {
            // Outside time mode each label shows its value rounded to a whole number.
            secondThumbLabel = String.format(valueFormat, Math.round(rightThumbValue));
            firstThumbLabel = String.format(valueFormat, Math.round(leftThumbValue));

            labelMin = String.format(valueFormat, Math.round(this.rangeMin));
            labelMax = String.format(valueFormat, Math.round(this.rangeMax));
        }

        // Reformat the range labels with the given date format
        if (timeMode && dateFormat != null) {
            // Parse hours and min values to time
            SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            try {
                // The HH:mm label is parsed and rendered again in the caller's format; a parse
                // failure leaves the HH:mm text in place.
                labelMin = dateFormat.format(twentyFourHourFormat.parse(labelMin));
                // When the formatted minimum starts with 12 and ends with AM, every "12" becomes
                // "00", e.g. "12:00 AM" turns into "00:00 AM"; labelMax gets no such change, and
                // thumb labels never go through dateFormat.
                if (labelMin.trim().startsWith("12") && labelMin.endsWith("AM")) {
                    labelMin = labelMin.replace("12", "00");
                }

                labelMax = dateFormat.format(twentyFourHourFormat.parse(labelMax));
            } catch (ParseException e) {
            }
        }

        // With two thumbs the filled part spans between them with square ends; with one it is a
        // rounded bar from the track start to the left thumb.
        if (secondThumbEnabled) {
            // Draw the selected range
            selectedRect = new RectF(this.leftThumbX, this.trackTop, this.rightThumbX, this.trackTop + this.trackHeight);
            if (null != canvas) {
                canvas.drawRect(selectedRect, rangePaint);
            }
            // Draw the gradient for the second thumb
            thumbGradientPaint.setShader(new LinearGradient(this.rightThumbX - this.thumbRadius,
                    this.trackTop + this.trackHeight / 2 - this.thumbRadius,
                    this.rightThumbX - this.thumbRadius, this.trackTop + this.trackHeight / 2 + this.thumbRadius,
                    gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));
            // Draw the second thumb
            if (null != canvas) {
                // The shader runs top to bottom across the thumb; initPaints sets both gradient
                // colors from the same resource, so the thumb looks solid.
                canvas.drawCircle(this.rightThumbX, this.trackTop + this.trackHeight / 2, this.thumbRadius, thumbGradientPaint);
            }
            textPaint.getTextBounds(secondThumbLabel, 0, secondThumbLabel.length(), bounds);
        } else {
            // Draw the selected range
            selectedRect = new RectF(this.trackLeft, this.trackTop, this.leftThumbX, this.trackTop + this.trackHeight);
            if (null != canvas) {
                canvas.drawRoundRect(selectedRect, this.cornerRadius, this.cornerRadius, rangePaint);
            }
        }

        // Draw text above the first thumb
        textPaint.getTextBounds(firstThumbLabel, 0, firstThumbLabel.length(), bounds);
        // The left thumb's label is centred on it horizontally and drawn only when showValue is
        // set.
        if (isShowValue() && null != canvas) {
            canvas.drawText(firstThumbLabel, this.leftThumbX - bounds.width() / 2.0F, yPadding, textPaint);
        }
        // Draw the min and max range texts below the track
        if (showTextBelow) {
            textPaint.getTextBounds(labelMin, 0, labelMin.length(), bounds);
            // One baseline for both range labels, below the track by half a thumb radius,
            // labelMargin and the minimum label's height.
            float labelY = this.trackTop + this.trackHeight + this.thumbRadius / 2 + this.labelMargin + bounds.height();
            if (null != canvas) {
                canvas.drawText(labelMin, this.trackLeft, labelY, textPaint);
            }
            textPaint.getTextBounds(labelMax, 0, labelMax.length(), bounds);
            if (null != canvas) {
                // The max label is right-aligned to the track end.
                canvas.drawText(labelMax, this.trackLeft + this.trackWidth - bounds.width(), labelY, textPaint);
            }
        }
    }

    /**
     * Multiplies the layout sizes by screen width / 1080, e.g. a 720 px screen gives 0.667 and
     * trackLeft 50 becomes 33.3. Only the first call scales, since scaleApplied then keeps the
     * factor at 1.
     */
    public final void scaleForScreen() {
        float scaling = 1.0F;
        if (!this.scaleApplied) {
            Resources r = getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            scaling = (float) (screenWidth / 1080.0f);
        }

        this.scaleApplied = true;
        this.trackLeft *= scaling;
        this.trackTop *= scaling;
        this.trackHeight *= scaling;
        this.cornerRadius *= scaling;

        this.thumbRadius *= scaling;
        this.touchRadius *= scaling;
        this.textSize *= scaling;
        this.labelMargin *= scaling;

        this.leftThumbX *= scaling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Check if the first thumb is activated
                if (this.leftThumbX == this.rightThumbX && this.leftThumbX == this.trackLeft) {
                    rightDragging = true;
                } else if (this.leftThumbX + this.touchRadius > touchX && this.leftThumbX - this.touchRadius < touchX
                        && this.trackTop + this.trackHeight / 2 + touchRadius > touchY
                        && this.trackTop + this.trackHeight / 2 - touchRadius < touchY) {
                    // The hit box is a square of side 2 * touchRadius around the thumb centre; the
                    // left thumb is tested first, so it wins where the boxes overlap.
                    this.leftDragging = true;
                }
                // Check if the second thumb is activated
                else if (this.rightThumbX + this.touchRadius > touchX && this.rightThumbX - this.touchRadius < touchX
                        && this.trackTop + this.trackHeight / 2 + touchRadius > touchY
                        && this.trackTop + this.trackHeight / 2 - touchRadius < touchY) {
                    // Second thumb will be activated only when second thumb is visible
                    if (secondThumbEnabled) {
                        this.rightDragging = true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Move the first thumb if activated
                if (this.leftDragging) {
                    // Holds the right thumb's x, the upper limit for the left thumb when both are
                    // shown.
                    float backupLeftThumbX = this.rightThumbX;
                    // With one thumb the left thumb is clamped to the whole track, trackLeft to
                    // getWidth() - trackLeft.
                    if (!secondThumbEnabled) {
                        // First Thumb x-coordinate shouldn't go less than track x-coordinate
                        if (touchX < this.trackLeft) {
                            this.leftThumbX = this.trackLeft;
                        }
                        // First Thumb x-coordinate shouldn't go more than track end x-coordinate
                        else if (touchX > getWidth() - this.trackLeft) {
                            this.leftThumbX = getWidth() - this.trackLeft;
                        } else {
                            this.leftThumbX = touchX;
                        }
                    } else {
                        // Keep the first thumb between the track start and the second thumb
                        if (backupLeftThumbX < touchX) {
                            // Passing the right thumb is checked first, so the left thumb stops on
                            // it.
                            this.leftThumbX = backupLeftThumbX;
                        } else if (touchX < this.trackLeft) {
                            this.leftThumbX = this.trackLeft;
                        } else {
                            this.leftThumbX = touchX;
                        }
                    }

                    invalidate();
                    // Pixel back to value; e.g. x 540 with inset 50, width 980 and range 0..24
                    // gives 12, sent as 12.0 after snapping in time mode.
                    float thumb = this.rangeMin
                            + (this.leftThumbX - this.trackLeft) * (this.rangeMax - this.rangeMin) / trackWidth;
                    // Check for time mode
                    if (timeMode) {
                        if (null != listener) {
                            listener.onLeftThumbChanged(snapToStep(thumb));
                        }
                    } else {
                        if (null != listener) {
                            listener.onLeftThumbChanged(thumb);
                        }
                    }
                }
                // Move the second thumb if activated
                else if (this.rightDragging) {
                    // Check if the second thumb is less than the first thumb. If yes, make it equal to the first thumb
                    if (this.leftThumbX > touchX) {
                        // The right thumb is kept between the left thumb and the track end.
                        this.rightThumbX = this.leftThumbX;
                    }
                    // Second Thumb x-coordinate shouldn't go more than track end x-coordinate
                    else if (touchX > getWidth() - this.trackLeft) {
                        this.rightThumbX = getWidth() - this.trackLeft;
                    } else {
                        this.rightThumbX = touchX;
                    }
                    invalidate();
                    float thumb = this.rangeMin
                            + (this.rightThumbX - this.trackLeft) * (this.rangeMax - this.rangeMin) / trackWidth;
                    // Check for time mode
                    if (timeMode) {
                        if (null != listener) {
                            listener.onRightThumbChanged(snapToStep(thumb));
                        }
                    } else {
                        if (null != listener) {
                            listener.onRightThumbChanged(thumb);
                        }
                    }
                }
                break;

            // Dragging stops here; the next ACTION_DOWN picks a thumb again.
            case MotionEvent.ACTION_UP:
                this.leftDragging = false;
                this.rightDragging = false;
                break;
        }

        // Returning true for every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Rounds the minutes up to the next multiple of minuteStep and returns hours plus minutes /
     * 100, so 9:20 is 9.20, not 9.333. With step 10, 9.3 h gives minute 18, snapped to 20, so
     * 9.20; 9.95 h gives 57, snapped to 60 and carried to 10.00; 23.95 h gives 23.59. If no
     * multiple up to 6 * minuteStep reaches the minute, it is returned unsnapped.
     */
    private float snapToStep(float time) {
        // Get hour
        int hour = (int) time;
        // Get minute
        int minute = Math.round((time - hour) * 60);
        // Loop through the steps and snap up to the next step
        for (int i = 0; i <= 6; i++) {
            if (minute <= i * minuteStep) {
                minute = i * minuteStep;
                // if minute is 60 then increment hour and set minutes to zero
                if (minute == 60) {
                    hour++;
                    // If hour = 24 set it to 23 and minute = 59 again to avoid hour incrementing beyond 24
                    if (hour == 24) {
                        hour = 23;
                        minute = 59;
                    } else {
                        minute = 0;
                    }
                }

                break;
            }
        }
        return hour + minute / 100.0F;
    }

    /**
     * In time mode both callbacks receive snapToStep output, hours plus minutes / 100; otherwise
     * they get the linear value from the thumb position.
     */
    public interface OnThumbChangeListener {
        /**
         * Called when the left thumb is moved.
         *
         * @param minValue value of the left thumb within the range
         */
        void onLeftThumbChanged(float minValue);

        /**
         * Called when the right thumb is moved.
         *
         * @param maxValue value of the right thumb within the range
         */
        void onRightThumbChanged(float maxValue);
    }
}
