/*
 * Text field that applies a font file from the app assets, named by a styled attribute, and blocks
 * cut and paste from its text context menu.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.nets.smartbuddy.R;

/**
 * Custom EditText associated with typeface attribute.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.MyCustomView);
        // The first MyCustomView attribute holds the asset path of the font.
        String fontFamily = styleArray.getString(0);
        // A font that fails to load is ignored and the default typeface stays.
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontFamily));
        } catch (Exception exception) {
        }
        styleArray.recycle();
    }

    // Cut and paste are disabled
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false for cut, paste and paste-as-plain-text leaves the text unchanged; copy,
        // select-all and every other item go to the base class.
        switch (id) {
            case android.R.id.cut:
            case android.R.id.paste:
            case android.R.id.pasteAsPlainText:
                return false;
            default:
                return super.onTextContextMenuItem(id);
        }
    }
}
