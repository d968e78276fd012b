/*
 * Makes a TextView open web links in Custom Tabs. It linkifies the view's text, then swaps each
 * URLSpan for a CustomTabsURLSpan over the same range. It returns the view's own Spannable text,
 * or the input unchanged when the view is not a TextView or its text is not Spannable.
 */
package com.dalteria.core.utils.custom_tabs;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

/**
 * Helper class to replace clickable link text navigation with {@link URLSpan}
 * with CustomTabsURLSpan using CustomTabs activity.
 * This class implements {@link TransformationMethod} interface, which allows us
 * to transform any TextView to use CustomTabs for links
 */
public class LinkTransformationMethod implements TransformationMethod {
    Context context;

    public LinkTransformationMethod(Context context){
        this.context=context;
    }

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Linkify adds URLSpans to the view's current text, not to the charSequence argument,
            // so the later steps read the spans back from textView.getText().
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            if (textView.getText() == null) {
                return charSequence;
            }
            // Only a Spannable can have its spans removed and replaced, so any other text is
            // returned as given.
            if (!(textView.getText() instanceof Spannable)) {
                return charSequence;
            }
            Spannable text = (Spannable) textView.getText();
            charSequence = text;
            URLSpan[] spans = text.getSpans(0, textView.length(), URLSpan.class);
            // Start, end and URL are read before removeSpan, because getSpanStart and getSpanEnd
            // return -1 for a span no longer attached.
            for (int i = spans.length - 1; i >= 0; i--) {
                URLSpan span = spans[i];
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                String url = span.getURL();
                text.removeSpan(span);
                // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted exactly at either edge of the link
                // stays outside the new span.
                text.setSpan(new CustomTabsURLSpan(context,url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return charSequence;
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

    }
}
