package com.renretia.smartbuddy.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.customview.CustomTypefaceSpan;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide helpers: screen and status bar, text styling, number and date formatting, version
 * comparison, and the watch model options loaded from the server.
 */
public class AppUtils {

    /**
     * Keyboard heights above this many pixels count as a shown keyboard, the same threshold the
     * screens use elsewhere.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 500;

    private static AppUtils instance;

    /**
     * Stored as given, not copied; every screen sees the same list.
     */
    private ArrayList<DeviceModelConfig> options;

    private AppUtils() {
    }

    /**
     * Created on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    // ---- watch model options ----

    /**
     * The watch model list last loaded from the server; null until it has been loaded.
     */
    public ArrayList<DeviceModelConfig> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<DeviceModelConfig> options) {
        this.options = options;
    }

    // ---- activities and windows ----

    /**
     * Starts the activity above any copy of it already in the task, which is closed with the
     * screens above it.
     */
    public void startActivityClearTop(Context context, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        // An existing copy of the activity in the task comes to the front, and the screens above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            // A non-activity context has no task of its own, and startActivity needs NEW_TASK from
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public void startActivity(Activity activity, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * Sets the status bar to a colour resource.
     */
    public void setStatusBarColor(int colorResId, Activity activity) {
        if (activity == null) {
            return;
        }
        // getColor with a theme needs API 23 or later.
        setStatusBarColorValue(activity.getResources().getColor(colorResId, activity.getTheme()), activity);
    }

    /**
     * Sets the status bar to a colour value (not a resource id).
     */
    public void setStatusBarColorValue(int color, Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag is cleared and system bar backgrounds drawn, otherwise
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * The current status bar colour value; 0 when there is no window.
     */
    public int getStatusBarColor2(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return 0;
        }
        return activity.getWindow().getStatusBarColor();
    }

    public void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A layout listener for rootView that hides the hub fragment's bottom navigation while the
     * soft keyboard is up and shows it again when the keyboard goes. With no hub fragment it
     * does nothing. The caller adds and removes the listener.
     */
    public ViewTreeObserver.OnGlobalLayoutListener createKeyboardListener(final View rootView, final Fragment hubFragment) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The hub's view can already be gone while this listener still fires.
                if (hubFragment == null || hubFragment.getView() == null) {
                    return;
                }
                View bottomNavigation = hubFragment.getView().findViewById(R.id.bottom_navigation);
                if (bottomNavigation == null) {
                    return;
                }
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // E.g. a 2000 px root with a 1200 px visible frame gives 800 > 500, so the
                // navigation is hidden; the system bars alone stay under the threshold.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                bottomNavigation.setVisibility(keypadHeight > KEYBOARD_MIN_HEIGHT ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * Disables the view for half a second, so a quick second tap does not reach it.
     */
    public void disableTemporarily(final View view) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        // Re-enabled from the view's message queue after 500 ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    // ---- text views and inputs ----

    /**
     * Shows the field's hint in upper case.
     */
    public void toUpperHint(EditText editText) {
        if (editText != null && editText.getHint() != null) {
            editText.setHint(editText.getHint().toString().toUpperCase(Locale.getDefault()));
        }
    }

    public void setupEditText(EditText editText) {
        toUpperHint(editText);
    }

    /**
     * Caps the input length, keeping any other input filters of the field.
     */
    public void setMaxLength(EditText editText, int maxLength) {
        // editText must not be null.
        InputFilter[] current = editText.getFilters();
        ArrayList<InputFilter> filters = new ArrayList<>();
        if (current != null) {
            for (InputFilter filter : current) {
                // Old length caps are dropped, so the new one replaces them instead of a stricter
                // old cap still applying.
                if (!(filter instanceof InputFilter.LengthFilter)) {
                    filters.add(filter);
                }
            }
        }
        filters.add(new InputFilter.LengthFilter(maxLength));
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * Hides the typed characters, as for a password.
     */
    public void maskInput(EditText editText) {
        if (editText != null) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void underlineText(TextView textView) {
        if (textView != null) {
            // OR keeps the paint flags already set.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public void setupTextView(TextView textView) {
        underlineText(textView);
    }

    /**
     * Sets text on the view with characters start (inclusive) to end (exclusive) in bold.
     */
    public void boldRange(String text, int start, int end, TextView textView) {
        SpannableString spannable = new SpannableString(text);
        // start after end, or beyond the text length, throws IndexOutOfBoundsException.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Gives characters start to end of the view's current text the typeface and colour.
     */
    public void applyTypefaceSpan(TextView textView, int start, int end, int color, Typeface typeface) {
        // Built from the current text, so spans already on it are kept.
        SpannableString spannable = new SpannableString(textView.getText());
        spannable.setSpan(new CustomTypefaceSpan("", typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Makes characters start to end of the view's current text clickable, in the colour given.
     */
    public void setClickableSpan(TextView textView, int start, int end, int color, ClickableSpan clickableSpan) {
        SpannableString spannable = new SpannableString(textView.getText());
        spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod taps never reach the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // ---- formatting ----

    /**
     * Masks all but the last four digits and groups the result in fours, e.g. "1234567812345678"
     * gives "**** **** **** 5678". Spaces in the input are ignored.
     */
    public String formatCardNumber(String cardNumber) {
        if (cardNumber == null) {
            return "";
        }
        String digits = cardNumber.replace(" ", "");
        StringBuilder builder = new StringBuilder();
        // Groups count from the left, so "123456" gives "**34 56"; four digits or fewer are shown
        // unmasked.
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                builder.append(' ');
            }
            builder.append(i < digits.length() - 4 ? '*' : digits.charAt(i));
        }
        return builder.toString();
    }

    /**
     * The last four characters, or the whole text when shorter; "" for null.
     */
    public String lastFourDigits(String number) {
        if (number == null) {
            return "";
        }
        // E.g. "12345678" gives "5678".
        return number.length() <= 4 ? number : number.substring(number.length() - 4);
    }

    /**
     * A server timestamp in seconds as a date, e.g. "05 Mar 2024".
     */
    public String formatDate(long timestampSeconds) {
        // English month names whatever the phone's language; the date is in the phone's time zone.
        // A new formatter each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(timestampSeconds * 1000L));
    }

    /**
     * Hour and minute as "HH:mm" (24-hour) or "hh:mm AM/PM".
     */
    public String formatTime(int hour, int minute, boolean is24Hour) {
        if (is24Hour) {
            return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
        }
        // 0 gives 12 AM, 12 gives 12 PM, 13 gives 01 PM.
        int displayHour = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.ENGLISH, "%02d:%02d %s", displayHour, minute, hour < 12 ? "AM" : "PM");
    }

    /**
     * A count of half-dollar units as an amount, e.g. 7 gives "$3.50".
     */
    public String formatHalfUnits(int count) {
        // 2.0 keeps the half: integer 7 / 2 would give 3.
        return "$" + CommonUtils.formatNumber(count / 2.0, 2);
    }

    /**
     * Seconds split into {minutes, seconds}, e.g. 90 gives {1, 30}.
     */
    public int[] toMinutesAndSeconds(int totalSeconds) {
        // Negative input gives negative parts: -90 gives {-1, -30}.
        return new int[]{totalSeconds / 60, totalSeconds % 60};
    }

    public int divide(int value, float divisor) {
        // Truncates toward zero: divide(7, 2f) gives 3. A zero divisor gives Integer.MAX_VALUE for
        // a positive value and 0 for zero.
        return (int) (value / divisor);
    }

    /**
     * Maps a web page load error to the codes the screens handle: -1 for a connection failure and
     * 404 for a page not found. HTTP status codes (isHttpStatus) and other errors pass unchanged.
     */
    public int normalizeErrorCode(int errorCode, boolean isHttpStatus) {
        // HTTP statuses are returned first, since WebViewClient error constants could otherwise
        // match them.
        if (isHttpStatus) {
            return errorCode;
        }
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_UNKNOWN:
                return -1;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return 404;
            default:
                return errorCode;
        }
    }

    // ---- versions and time zone ----

    /**
     * Whether a dotted version is the same as or later than another, comparing the parts as
     * numbers: "1.6.10" is at least "1.6.9". Missing parts count as 0 and non-digits in a part are
     * ignored. A null or empty version is never at least anything.
     */
    public boolean isVersionAtLeast(String version, String minimum) {
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        if (minimum == null || minimum.trim().isEmpty()) {
            // With no minimum, any non-empty version passes.
            return true;
        }
        // The dot is escaped since split takes a regular expression, where "." matches any
        // character.
        String[] a = version.trim().split("\\.");
        String[] b = minimum.trim().split("\\.");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            long partA = i < a.length ? parsePart(a[i]) : 0;
            long partB = i < b.length ? parsePart(b[i]) : 0;
            if (partA != partB) {
                // The first differing part decides: "1.10" against "1.9" compares 10 with 9.
                return partA > partB;
            }
        }
        // All parts equal: "1.6" is at least "1.6.0".
        return true;
    }

    private static long parsePart(String part) {
        // "2b" counts as 2, "rc" as 0.
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        // Digits too many for a long count as 0.
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The phone's current offset from UTC in seconds, daylight saving included.
     */
    public int getTimezoneOffsetSeconds() {
        // getOffset at the current instant includes daylight saving; e.g. UTC+8 gives 28800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * The offset from getTimezoneOffsetSeconds as four little-endian bytes, as the watch's time
     * packet carries it after the date and time.
     */
    public byte[] getTimezoneOffsetBytes() {
        // E.g. 28800 (0x7080) gives the bytes 80 70 00 00; negative offsets are in two's
        // complement.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(getTimezoneOffsetSeconds()).array();
    }
}
