/*
 * Shows one page in a WebView built in code and reports the screen's life to a WebViewCallback.
 * The callback comes from WebLauncher by the id in the intent, or, after a configuration change,
 * from the instance retained in onRetainCustomNonConfigurationInstance. onCreate sets the token
 * cookie and calls onWebViewReady before it starts the load. Back presses walk the page history
 * before closing the screen.
 */
package com.dorvitec.webcomponent.defaultwebview

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.webcomponent.WebLauncher

/**
 * A plain screen with one web view: loads the page it was started for, with the account's auth
 * cookie, and tells the opener's callback of its life.
 */
class DefaultWebviewActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var callback: WebViewCallback? = null
    /**
     * Set once in onCreate just before loadUrl, so each onPageFinished reports milliseconds since
     * that first load began. For example, 10000 here and a finish at 10850 give 850.
     */
    private var loadStart = 0L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(WebLauncher.EXTRA_URL)
        // Ends before any callback is taken, so no callback hears onStart or onClose.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        title = intent.getStringExtra(WebLauncher.EXTRA_TITLE) ?: url
        // Non-null only after a configuration change, when the same callback returns without a
        // second takeCallback or onStart.
        val retained = lastCustomNonConfigurationInstance as? WebViewCallback
        callback = retained ?: WebLauncher.takeCallback(intent.getIntExtra(WebLauncher.EXTRA_CALLBACK_ID, -1))
        if (retained == null) callback?.onStart()

        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, pageUrl: String) {
                callback?.onPageFinished(pageUrl, SystemClock.elapsedRealtime() - loadStart)
            }
        }
        setContentView(view)
        webView = view
        intent.getStringExtra(WebLauncher.EXTRA_TOKEN)?.takeIf { it.isNotEmpty() }?.let {
            // Set before loadUrl so that the first request to url already carries the cookie.
            CookieManager.getInstance().setCookie(url, "auth_token=$it")
        }
        callback?.onWebViewReady(this, view)
        loadStart = SystemClock.elapsedRealtime()
        view.loadUrl(url)
    }

    override fun onBackPressed() {
        // Told on every back press, including presses that only step back in the page history.
        callback?.onBack()
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            callback?.onClose()
            super.onBackPressed()
        }
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? = callback

    override fun onDestroy() {
        // During a rotation the callback lives on through retention, so onDestroy is reported only
        // when the screen really ends. The view is still destroyed, and the new instance loads url
        // again.
        if (!isChangingConfigurations) callback?.onDestroy()
        callback = null
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
