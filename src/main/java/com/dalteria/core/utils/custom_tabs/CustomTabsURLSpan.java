/*
 * A URLSpan that opens its URL in a Custom Tab with default options, launched from the Context
 * given at construction rather than from the clicked widget's Context.
 */
package com.dalteria.core.utils.custom_tabs;

import android.content.Context;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabsURLSpan extends URLSpan {
    Context context;

    public CustomTabsURLSpan(Context context, String url) {
        super(url);
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        String url = getURL();
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }
}
