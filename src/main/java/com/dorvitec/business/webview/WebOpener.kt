package com.dorvitec.business.webview

/** Opens a URL inside the app: in a custom tab or in the app's web view. */
interface WebOpener {
    fun openInCustomTab(url: String)
    fun openInWebView(url: String)
}
