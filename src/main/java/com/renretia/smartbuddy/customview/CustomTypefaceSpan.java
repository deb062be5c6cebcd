package com.renretia.smartbuddy.customview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Class name :- CustomTypefaceSpan
 * Purpose:- This class is used as a TextSpan holder whose sole purpose is to
 * change the typeface while preserving its style (bold, italic, none)
 */

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        applyFontStyle(drawState, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyFontStyle(paint, typeface);
    }

    /**
     * Swaps in the span's typeface but keeps style bits the new face lacks by faking them. For
     * example, a bold paint given a regular face gets fake bold text.
     */
    private static void applyFontStyle(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null)
            oldStyle = 0;
        else
            oldStyle = old.getStyle();

        // These are the style bits the old typeface had and the new one does not. A null old
        // typeface counts as no style.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right to fake italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
