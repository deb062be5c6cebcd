/*
 * Radio button that, when inflated from XML, takes its typeface from a font file in the app assets
 * named by a styled attribute.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.nets.smartbuddy.R;

/**
 * Custom RadioButton associated with typeface attribute.
 */
public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.MyCustomView);
        // The first MyCustomView attribute holds the asset path of the font.
        String fontFamily = styleArray.getString(0);
        // Any exception while loading the font is dropped, so the default typeface remains.
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontFamily));
        } catch (Exception exception) {
        }
        styleArray.recycle();
    }
}
