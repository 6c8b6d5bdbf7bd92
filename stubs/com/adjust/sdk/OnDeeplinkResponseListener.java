// Stand-in for the Adjust SDK v4 (com.adjust.sdk), which Maven Central does not serve at the
// versions tried. Attribution comes from the Adjust servers, which this build never reaches, so
// no attribution ever arrives.
package com.adjust.sdk;

import android.net.Uri;

/** Asked whether a deferred deep link should be opened; true opens it. */
public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
