package com.renretia.smartbuddy.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to limit number of digits and decimals on EditText
 */

public class DecimalInputFilter implements InputFilter {

    private Pattern mPattern;

    public DecimalInputFilter(int digitsBefore, int digitsAfter) {
        // Allows 1 to digitsBefore integer digits and an optional point followed by 0 to
        // digitsAfter digits; e.g. (3, 2) accepts "123.4" and "12." but rejects ".5".
        mPattern = Pattern.compile("^[0-9]{1," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would look after the edit, so replacements and deletions are
        // checked as well as typing.
        String combination = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        Matcher matcher = mPattern.matcher(combination);
        // Returning the replaced text drops the change and null keeps it; clearing the whole field
        // is kept, and the form then asks for an amount.
        if (!matcher.matches()) return combination.isEmpty() ? null : dest.subSequence(dstart, dend).toString();

        return null;
    }
}
