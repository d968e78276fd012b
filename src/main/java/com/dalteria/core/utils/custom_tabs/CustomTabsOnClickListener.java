package com.dalteria.core.utils.custom_tabs;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.ref.WeakReference;

/**
 * Listener implementation that use {@link CustomTabsIntent} when handling
 * {@link CustomClickURLSpan} clicks.
 */
public class CustomTabsOnClickListener implements CustomClickURLSpan.OnClickListener {
    private WeakReference<Context> mContextWeakReference;
    private WeakReference<CustomTabActivityHelper> mCustomTabActivityHelperWeakReference;

    /**
     * @param context Context to use when sending a CustomTabs Intent.
     * @param customTabActivityHelper Helper that must still be alive for a click to open the link.
     */
    public CustomTabsOnClickListener(Context context, CustomTabActivityHelper customTabActivityHelper) {
        // Weak references keep this listener from holding the context or helper alive after they
        // are otherwise released.
        mContextWeakReference = new WeakReference<>(context);
        mCustomTabActivityHelperWeakReference = new WeakReference<>(customTabActivityHelper);
    }

    @Override
    public void onClick(View widget, String url) {
        Context context = mContextWeakReference.get();
        CustomTabActivityHelper helper = mCustomTabActivityHelperWeakReference.get();
        // Both references are weak, so once the context or helper has been collected a click does
        // nothing instead of launching.
        if (context == null || helper == null) return;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(null).build();
        // The package comes from the clicked view's context, not the stored one, which is still
        // the context used for launching below.
        customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(widget.getContext()));
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }
}
