// Stand-in for the Mintegral SDK (com.mbridge.msdk.mbbid.out), which is served only from the
// vendor's own repository. An ad network: a plain stand-in with no SDK behind it.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public final class BidManager {
    private BidManager() {
    }

    /** The buyer id for header bidding; empty, as no Mintegral SDK is initialised. */
    public static String getBuyerUid(Context context) {
        return "";
    }
}
