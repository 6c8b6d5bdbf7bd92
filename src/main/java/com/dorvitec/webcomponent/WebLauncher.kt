package com.dorvitec.webcomponent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.dorvitec.webcomponent.customtabhelper.CustomTabHelper
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.WebViewCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Opens a web page in a custom tab (a browser's) or in the app's own web view screen. */
class WebLauncher private constructor() {

    /** What the page needs: the account token for its cookie, a title, and whom to tell of its life. */
    interface LaunchParams {
        fun getToken(): String
        fun getExtras(): Map<String, Any>
        fun getDisplayTitle(): String
        fun isActivated(): Boolean
        fun getCallback(): WebViewCallback
    }

    /**
     * In a custom tab when a browser serves them; else [fallback] opens the page, or the app's
     * web view when there is none.
     */
    fun launchCustomTab(
        context: Context,
        tabIntent: CustomTabsIntent,
        uri: Uri,
        fallback: CustomTabHelper.CustomTabFallback?,
        params: LaunchParams?
    ) {
        val pkg = CustomTabHelper.getPackageToUse(context)
        if (pkg != null) {
            tabIntent.intent.setPackage(pkg)
            tabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                tabIntent.launchUrl(context, uri)
                return
            } catch (e: ActivityNotFoundException) {
                // the browser went away: the fallback opens the page
            }
        }
        if (fallback != null) fallback.openUri(context, uri) else launchWebView(context, uri.toString(), params)
    }

    /** In the app's web view screen, with the token's auth cookie when the install is activated. */
    fun launchWebView(context: Context, url: String, params: LaunchParams?) {
        val intent = Intent(context, DefaultWebviewActivity::class.java)
        intent.putExtra(EXTRA_URL, url)
        if (params != null) {
            intent.putExtra(EXTRA_TITLE, params.getDisplayTitle())
            if (params.isActivated()) intent.putExtra(EXTRA_TOKEN, params.getToken())
            val id = nextId.incrementAndGet()
            callbacks[id] = params.getCallback()
            intent.putExtra(EXTRA_CALLBACK_ID, id)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val EXTRA_URL = "webcomponent_url"
        const val EXTRA_TITLE = "webcomponent_title"
        const val EXTRA_TOKEN = "webcomponent_token"
        const val EXTRA_CALLBACK_ID = "webcomponent_callback"

        private val nextId = AtomicInteger()
        private val callbacks = ConcurrentHashMap<Int, WebViewCallback>()
        private val shared by lazy { WebLauncher() }

        @JvmStatic
        fun getInstance(): WebLauncher = shared

        /** The callback a screen was opened with (handed over once). */
        internal fun takeCallback(id: Int): WebViewCallback? = callbacks.remove(id)
    }
}
