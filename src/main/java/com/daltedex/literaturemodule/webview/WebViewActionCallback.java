/*
 * Receives the web-action URLs the router forwards; each boolean result goes back unchanged.
 */
package com.daltedex.literaturemodule.webview;

import android.content.Context;

public interface WebViewActionCallback {
    boolean interceptAction(Context context, String url, WebViewParams params);

    boolean handleAction(Context context, String url, WebViewParams params);
}
