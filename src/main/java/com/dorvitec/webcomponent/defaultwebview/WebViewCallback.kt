package com.dorvitec.webcomponent.defaultwebview

import android.webkit.WebView

/** What the page opener wants to know of the web view screen's life. */
interface WebViewCallback {
    fun onStart()
    fun onWebViewReady(activity: DefaultWebviewActivity, webView: WebView)
    fun onPageFinished(url: String, document_ready_time: Long)
    fun onBack()
    fun onClose()
    fun onDestroy()
}
