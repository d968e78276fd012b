package com.dalteria.core.utils.custom_tabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * A custom implementation of the {@link CustomTabsServiceConnection} class so that we can use {@link
 * ServiceConnectionCallback} when we need to receive notifications when we connect or disconnect from the service.
 */
public class ServiceConnection extends CustomTabsServiceConnection {
    /**
     * Held weakly so a pending service connection does not keep the callback's owner alive; events
     * after it is collected are dropped.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    /**
     * Constructor that takes in a {@link ServiceConnectionCallback}
     *
     * @param connectionCallback The connection callback for events.
     */
    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // A null callback means the owner is gone, so the connection is ignored.
        if (connectionCallback != null) connectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // Also reached when the service process dies, not only on an explicit unbind.
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }
}
