/*
 * Holds one fixed date and time as private integer fields, without accessors.
 */
package com.renretia.smartbuddy.model.child.watch;

public class DefaultTime {
    private int year = 1995;
    private int month = 05;
    private int date = 14;
    private int hour = 22;
    private int minute = 00;
    private int second = 00;
}
