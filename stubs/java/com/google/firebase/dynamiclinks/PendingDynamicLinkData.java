/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (a link-resolving service that is
 * not served here).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * A resolved link.
 */
public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
