package com.dalteria.core.utils.custom_tabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Keeps a screen connected to the Custom Tabs service of the browser (bind in onStart, unbind
 * in onStop), so links open fast, and opens links in a Custom Tab or, without one, in the
 * browser.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {

    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;

    /**
     * Opens the URL in a Custom Tab of the chosen browser, or in the browser when no browser
     * supports Custom Tabs.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        // The browser choice is cached by CustomTabsHelper.
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) {
            // If no app can view the URL, startActivity throws ActivityNotFoundException to the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            // Fixes the browser, so the link opens in the chosen one without a chooser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * Binds to the browser's Custom Tabs service; does nothing when already bound or when no
     * browser supports Custom Tabs.
     */
    public void bindCustomTabsService(Activity activity) {
        if (mClient != null) return;
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) return;
        // The connection reports back to this helper through onServiceConnected and
        // onServiceDisconnected.
        mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) return;
        // After unbinding, client and session are dropped, so getSession answers null until the
        // next connection.
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
    }

    /**
     * A session with the connected service, or null while not connected.
     */
    public CustomTabsSession getSession() {
        if (mClient == null) {
            // Drops a session of an earlier connection, so none is reused after reconnecting.
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            // No navigation callback is passed.
            mCustomTabsSession = mClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    /**
     * Tells the browser a URL is likely to be opened, so it can start loading it.
     */
    public boolean mayLaunchUrl(Uri uri) {
        if (mClient == null) return false;
        CustomTabsSession session = getSession();
        // No extras and no other likely URLs are passed.
        return session != null && session.mayLaunchUrl(uri, null, null);
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // Lets the browser start its process early; the flags must be 0.
        mClient.warmup(0L);
    }

    @Override
    public void onServiceDisconnected() {
        // The session belongs to the lost connection, so it goes too. mConnection stays set, so
        // unbindCustomTabsService still unbinds.
        mClient = null;
        mCustomTabsSession = null;
    }
}
