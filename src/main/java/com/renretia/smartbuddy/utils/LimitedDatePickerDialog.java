/*
 * Restricts a DatePickerDialog to a window of whole months measured from a date parsed from text.
 * setDateRangeBefore ends the window at that date. setDateRangeAfter starts it there and caps the
 * end at the current moment. If the text does not parse, the current time is used as the anchor
 * date.
 */
package com.renretia.smartbuddy.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class LimitedDatePickerDialog extends DatePickerDialog {

    public LimitedDatePickerDialog(Context context, OnDateSetListener callBack,
                                   int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public void setDateRangeBefore(String startDate, SimpleDateFormat format, int margin) {
        // If parsing fails, the calendar keeps the current time, so the window then ends now.
        Calendar date = (Calendar) Calendar.getInstance().clone();
        try {
            date.setTime(format.parse(startDate));
        } catch (ParseException e) {
        }
        // The maximum must be set before subtracting months, because the same calendar is then
        // moved back to give the minimum.
        getDatePicker().setMaxDate(date.getTimeInMillis());
        //set the minimum date a number of months before the maximum date
        date.add(Calendar.MONTH, -margin);
        getDatePicker().setMinDate(date.getTimeInMillis());
    }

    public void setDateRangeAfter(String inceptionDate, SimpleDateFormat format, int margin) {
        //set minimum date of the DatePicker
        Calendar endCalendar = Calendar.getInstance();
        // The clone starts at the current time, which stays as the minimum if parsing fails.
        Calendar startCalendar = (Calendar) endCalendar.clone();
        try {
            startCalendar.setTime(format.parse(inceptionDate));
        } catch (ParseException e) {
        }
        getDatePicker().setMinDate(startCalendar.getTimeInMillis());
        //set a max range after minimum date of the DatePicker
        Calendar endDate = (Calendar) startCalendar.clone();
        endDate.add(Calendar.MONTH, margin);
        // With margin 12 and an inception date three months ago, the end would be nine months
        // ahead, so it is capped at now. If parsing failed and margin is positive, both bounds end
        // up at now.
        if (endDate.after(endCalendar)) {
            getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
        } else {
            getDatePicker().setMaxDate(endDate.getTimeInMillis());
        }
    }
}
