/*
 * Stand-in for JKCalendar's CalendarConfig (a calendar widget from an unpublished, app-modified
 * library): the colors and arrow images of the calendar, with fluent setters as the app's copy
 * had them (resource ids for the images).
 */
package jakevin.com.jkcalendar_lib.ui.adapter;

import android.graphics.Color;

/**
 * Look of a JKCalendar: background color, text color and the drawable resource ids of the
 * expand, collapse, previous-month and next-month arrows (0 = a text arrow).
 */
public class CalendarConfig {

    private int layoutColor = Color.WHITE;
    private int hideColor = Color.BLACK;
    private int openBigCalendar;
    private int closeBigCalendar;
    private int preMonthArrow;
    private int nextMonthArrow;

    public CalendarConfig() {
    }

    /** Background color. */
    public CalendarConfig setLAYOUT_COLOR(int color) {
        layoutColor = color;
        return this;
    }

    /** Color of the texts drawn on the background. */
    public CalendarConfig setHIDE_COLOR(int color) {
        hideColor = color;
        return this;
    }

    /** Image of the button that opens the whole month. */
    public CalendarConfig setOPEN_BIG_CALENDAR(int drawableRes) {
        openBigCalendar = drawableRes;
        return this;
    }

    /** Image of the button that folds the month back to one week. */
    public CalendarConfig setCLOSE_BIG_CALENDAR(int drawableRes) {
        closeBigCalendar = drawableRes;
        return this;
    }

    public CalendarConfig setPRE_MONTH_ARROW(int drawableRes) {
        preMonthArrow = drawableRes;
        return this;
    }

    public CalendarConfig setNEXT_MONTH_ARROW(int drawableRes) {
        nextMonthArrow = drawableRes;
        return this;
    }

    public int getLAYOUT_COLOR() {
        return layoutColor;
    }

    public int getHIDE_COLOR() {
        return hideColor;
    }

    public int getOPEN_BIG_CALENDAR() {
        return openBigCalendar;
    }

    public int getCLOSE_BIG_CALENDAR() {
        return closeBigCalendar;
    }

    public int getPRE_MONTH_ARROW() {
        return preMonthArrow;
    }

    public int getNEXT_MONTH_ARROW() {
        return nextMonthArrow;
    }
}
