/*
 * Supplies the per-launch parameters that WebLauncher reads for one URL: the current token, the
 * activation state, a display title and a callback. Values are fetched from AppCore when they are
 * asked for, not when the request is built. title is never assigned here, so the display title is
 * always the URL, and the callback ignores every event.
 */
package com.dorvitec.business.webview

import android.webkit.WebView
import com.dorvitec.business.AppCore
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.webcomponent.WebLauncher
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.WebViewCallback

class WebPageRequest(private val url: String): WebLauncher.LaunchParams {
    private var title: String? = null
    override fun getToken(): String {
        return AppCore.instance.getWwkkToken()
    }

    override fun getExtras(): Map<String, Any> {
        // Returns a new empty map on each call, so no extras are sent.
        return HashMap()
    }

    override fun getDisplayTitle(): String {
        return title ?: url
    }

    override fun isActivated(): Boolean {
        return ActivateHelper.instance.isActivated(AppCore.instance.getContext())
    }

    override fun getCallback(): WebViewCallback {
        // Returns a fresh no-op callback on each call, so web view lifecycle events have no
        // effect.
        return NoOpWebViewCallback()
    }


    /**
     * 默认回调函数
     */
    class NoOpWebViewCallback : WebViewCallback {
        override fun onStart() {

        }

        override fun onWebViewReady(
            activity: DefaultWebviewActivity,
            webView: WebView
        ) {

        }

        override fun onPageFinished(url: String, document_ready_time: Long) {

        }

        override fun onBack() {

        }

        override fun onClose() {

        }

        override fun onDestroy() {

        }

    }
}
