/*
 * A URLSpan whose click can be redirected: once a listener is set, the click passes the widget and
 * this span's URL to it; otherwise URLSpan's own click handling runs.
 */
package com.dalteria.core.utils.custom_tabs;

import android.text.style.URLSpan;
import android.view.View;

public class CustomClickURLSpan extends URLSpan {
    private OnClickListener mOnClickListener;

    /**
     * @param url The URL the span points to
     */
    public CustomClickURLSpan(String url) {
        super(url);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(View widget) {
        // Setting the listener back to null restores the default behaviour.
        if (mOnClickListener == null) {
            super.onClick(widget);
        } else {
            mOnClickListener.onClick(widget, getURL());
        }
    }

    public interface OnClickListener {
        void onClick(View widget, String url);
    }
}
