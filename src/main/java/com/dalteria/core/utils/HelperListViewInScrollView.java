package com.dalteria.core.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes lists that sit inside a ScrollView (where they cannot scroll themselves) to the total
 * size of their rows.
 */
public class HelperListViewInScrollView {

    private HelperListViewInScrollView() {
    }

    /**
     * Sets the list height to the sum of its rows' heights (measured at the list's width, or
     * unbounded before the list is laid out), the dividers between them and its padding.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // AT_MOST lets rows narrower than the list stay narrow. Before layout the width is 0, so
        // rows are measured unbounded and wrapping text comes out on one line.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        applyHeight(listView, widthSpec);
    }

    /**
     * Same as setListViewHeightBasedOnChildren for the calendar result list, whose rows wrap
     * their text: rows are always measured at the screen width less the list padding, since that
     * list is sized before its first layout.
     */
    public static void setCalendarListViewHeightBasedOnChildren(ListView listView) {
        int width = listView.getWidth();
        if (width <= 0) {
            // Before the first layout the screen width is used instead. For example, a 1080 px
            // screen with 16 px padding on each side measures rows at 1048 px.
            width = listView.getResources().getDisplayMetrics().widthPixels;
        }
        // Clamped at 0, so padding wider than the list cannot give a negative spec size.
        width = Math.max(0, width - listView.getPaddingLeft() - listView.getPaddingRight());
        applyHeight(listView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
    }

    /**
     * Returns the width of all rows of a horizontal list side by side, plus its padding; 0 when
     * it has no adapter.
     */
    public static int getListViewWidthBasedOnChildren(HorizontalListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalWidth = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is made per row, with no convertView, so each row is measured on its own.
            // This costs one inflation per row.
            View item = adapter.getView(i, null, listView);
            // Rows inflated without a parent have no layout params. WRAP_CONTENT lets measureRow
            // size them by their content.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            HorizontalListView.measureRow(item, heightSpec);
            totalWidth += item.getMeasuredWidth();
        }
        return totalWidth + listView.getPaddingLeft() + listView.getPaddingRight();
    }

    private static void applyHeight(ListView listView, int widthSpec) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A fresh view per row keeps one row's measurement from leaking into the next.
            View item = adapter.getView(i, null, listView);
            // Rows without params fill the list width and size their height by content.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A fixed row height wins over the content. For example, a row declared 120 px
            // measures 120 whatever its text.
            int fixedHeight = item.getLayoutParams().height;
            item.measure(widthSpec, fixedHeight > 0
                    ? View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        // There is one divider between each pair of rows. Five rows with 2 px dividers add 8 px,
        // and zero or one row adds none.
        int dividers = count > 1 ? listView.getDividerHeight() * (count - 1) : 0;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int height = totalHeight + dividers + listView.getPaddingTop() + listView.getPaddingBottom();
        // A list not yet attached to a parent has no params, so a full-width set is created for
        // it.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
