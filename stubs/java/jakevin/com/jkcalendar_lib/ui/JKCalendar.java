/*
 * Stand-in for JKCalendar (a calendar widget from an unpublished, app-modified library): a
 * working month view built from plain LinearLayouts and TextViews. step1 sets the month range,
 * step2 the look; tapping a day selects it and reports it to the listener; the arrows change the
 * month within the range; the fold button switches between the whole month and the week of the
 * selected day. It reads no library resources or XML attributes.
 */
package jakevin.com.jkcalendar_lib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jakevin.com.jkcalendar_lib.ui.adapter.CalendarConfig;

/**
 * Month calendar with a selectable day.
 */
public class JKCalendar extends LinearLayout {

    /** Told about each day the user picks. */
    public interface OnCalendarListener {
        void onCalendarSelected(Calendar calendar);
    }

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    private CalendarConfig config = new CalendarConfig();
    private OnCalendarListener listener;
    /** First and last month of the range, as year * 12 + month (month 0-based). */
    private int firstMonth = Integer.MIN_VALUE;
    private int lastMonth = Integer.MAX_VALUE;
    private int shownMonth;
    private Calendar selected;
    private boolean expanded = true;

    private TextView previous;
    private TextView next;
    private TextView title;
    private TextView fold;
    private LinearLayout weeks;

    public JKCalendar(Context context) {
        this(context, null);
    }

    public JKCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        selected = today();
        shownMonth = monthIndex(selected);
        build();
    }

    /**
     * Sets the months that can be shown, e.g. ("2021", "1", "2031", "12"); months are 1-12.
     */
    public void step1(String startYear, String startMonth, String endYear, String endMonth) {
        firstMonth = Integer.parseInt(startYear.trim()) * 12 + Integer.parseInt(startMonth.trim()) - 1;
        lastMonth = Integer.parseInt(endYear.trim()) * 12 + Integer.parseInt(endMonth.trim()) - 1;
        if (lastMonth < firstMonth) {
            throw new IllegalArgumentException("The end month is before the start month");
        }
        shownMonth = clamp(shownMonth);
        render();
    }

    /** Applies the look and shows the calendar. */
    public void step2(CalendarConfig config) {
        this.config = config == null ? new CalendarConfig() : config;
        build();
    }

    public void setOnCalendarListener(OnCalendarListener listener) {
        this.listener = listener;
    }

    /** Shows today's month with today selected, without calling the listener. */
    public void scrollToday() {
        selected = today();
        shownMonth = clamp(monthIndex(selected));
        render();
    }

    private void build() {
        removeAllViews();
        setBackgroundColor(config.getLAYOUT_COLOR());
        Context context = getContext();

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        previous = arrow(config.getPRE_MONTH_ARROW(), "<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(shownMonth - 1);
            }
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(config.getHIDE_COLOR());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        next = arrow(config.getNEXT_MONTH_ARROW(), ">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(shownMonth + 1);
            }
        });
        fold = arrow(0, "");
        fold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                render();
            }
        });
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(fold, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(context);
        weekdays.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView name = cell();
            name.setText(names[(firstDay - 1 + i) % DAYS_IN_WEEK + 1]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                row.addView(cell(), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            weeks.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(weeks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        render();
    }

    private void showMonth(int month) {
        shownMonth = clamp(month);
        render();
    }

    /** Fills the title, the arrows and the day cells for the shown month. */
    private void render() {
        if (weeks == null) {
            return;
        }
        final Calendar month = Calendar.getInstance();
        month.clear();
        month.set(shownMonth / 12, shownMonth % 12, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        previous.setVisibility(shownMonth > firstMonth ? VISIBLE : INVISIBLE);
        next.setVisibility(shownMonth < lastMonth ? VISIBLE : INVISIBLE);
        int foldImage = expanded ? config.getCLOSE_BIG_CALENDAR() : config.getOPEN_BIG_CALENDAR();
        fold.setCompoundDrawablesWithIntrinsicBounds(foldImage, 0, 0, 0);
        fold.setText(foldImage != 0 ? "" : expanded ? "^" : "v");

        int lead = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean selectedInMonth = monthIndex(selected) == shownMonth;
        int selectedWeek = selectedInMonth ? (lead + selected.get(Calendar.DAY_OF_MONTH) - 1) / DAYS_IN_WEEK : 0;
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = (LinearLayout) weeks.getChildAt(w);
            boolean rowHasDays = w * DAYS_IN_WEEK - lead < length;
            row.setVisibility(rowHasDays && (expanded || w == selectedWeek) ? VISIBLE : GONE);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                TextView cell = (TextView) row.getChildAt(d);
                final int day = w * DAYS_IN_WEEK + d - lead + 1;
                if (day < 1 || day > length) {
                    cell.setText("");
                    cell.setOnClickListener(null);
                    cell.setClickable(false);
                    cell.setBackgroundColor(config.getLAYOUT_COLOR());
                    continue;
                }
                cell.setText(String.valueOf(day));
                boolean isSelected = selectedInMonth && selected.get(Calendar.DAY_OF_MONTH) == day;
                cell.setBackgroundColor(isSelected ? config.getHIDE_COLOR() : config.getLAYOUT_COLOR());
                cell.setTextColor(isSelected ? config.getLAYOUT_COLOR() : config.getHIDE_COLOR());
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick(day);
                    }
                });
            }
        }
    }

    private void pick(int day) {
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(shownMonth / 12, shownMonth % 12, day);
        selected = picked;
        render();
        if (listener != null) {
            listener.onCalendarSelected((Calendar) picked.clone());
        }
    }

    private TextView arrow(int drawableRes, String fallback) {
        TextView arrow = cell();
        arrow.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        arrow.setText(drawableRes != 0 ? "" : fallback);
        arrow.setClickable(true);
        return arrow;
    }

    private TextView cell() {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(config.getHIDE_COLOR());
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        return cell;
    }

    private int clamp(int month) {
        return Math.max(firstMonth, Math.min(lastMonth, month));
    }

    private static int monthIndex(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return day;
    }
}
