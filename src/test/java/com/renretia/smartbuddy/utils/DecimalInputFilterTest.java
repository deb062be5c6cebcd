/*
 * Checks DecimalInputFilter(3, 2) through the InputFilter contract: null keeps the edit, an empty
 * string drops the inserted text, and returning the replaced slice of dest keeps that slice. The
 * plain Application config keeps the app's own Application class out of the run.
 */
package com.renretia.smartbuddy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The allowance amount filter (AllowanceEditDialog uses 3 digits before and 2 after the point). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecimalInputFilterTest {

    private final DecimalInputFilter filter = new DecimalInputFilter(3, 2);

    private CharSequence type(String before, String typed) {
        SpannedString dest = new SpannedString(before);
        // This simulates typing at the end, so the replaced range is empty and starts at the
        // current length.
        return filter.filter(typed, 0, typed.length(), dest, before.length(), before.length());
    }

    @Test
    public void acceptsAmountsWithinTheDigitLimits() {
        assertNull(type("12", "3"));
        assertNull(type("123", "."));
        assertNull(type("123.4", "5"));
    }

    @Test
    public void refusesTooManyDigitsOrALeadingPoint() {
        assertEquals("", type("123", "4"));
        assertEquals("", type("1.23", "4"));
        assertEquals("", type("", "."));
    }

    @Test
    public void checksTheTextAsItWouldBeAfterAReplacement() {
        // Replacing "2" in "1.25" with "99" would give "1.995": three decimals, so "2" stays.
        SpannedString dest = new SpannedString("1.25");
        // Positions 2 to 3 of dest hold the "2" being replaced.
        assertEquals("2", filter.filter("99", 0, 2, dest, 2, 3));
        assertNull(filter.filter("9", 0, 1, dest, 2, 3));
    }

    @Test
    public void aDeletionThatBreaksTheAmountIsRefusedButEmptyingTheFieldIsNot() {
        // Deleting the point of "123.45" would give "12345": five integer digits, so "." stays.
        assertEquals(".", filter.filter("", 0, 0, new SpannedString("123.45"), 3, 4));
        // Removing the only character leaves an empty field, which is allowed.
        assertNull(filter.filter("", 0, 0, new SpannedString("5"), 0, 1));
    }
}
