// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), which Maven Central does
// not serve.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** The deep link carried by a dynamic link. */
public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
