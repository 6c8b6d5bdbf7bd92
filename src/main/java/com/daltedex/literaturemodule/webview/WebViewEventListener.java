/*
 * Callbacks for reload, loading progress and retry of a web view.
 */
package com.daltedex.literaturemodule.webview;

public interface WebViewEventListener {
    void onReload();

    void onProgress(int pro);

    void onRetry();
}
