/*
 * Keeps one shared opener that hands URLs to WebLauncher, either as a Custom Tab or as an in-app
 * WebView. ensureInstance creates the instance once and registers it with AppCore.AppSdkRegistry,
 * and construction runs configure to prepare the tab builder. Each open call wraps the URL in a
 * new WebPageRequest, stores it in callback and passes it to the launcher, printing and swallowing
 * UnsupportedOperationException.
 */
package com.dorvitec.business.webview

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.dorvitec.business.AppCore
import com.dorvitec.business.R
import com.dorvitec.webcomponent.WebLauncher
import com.dorvitec.webcomponent.customtabhelper.CustomTabHelper

class ChromeTabOpener private constructor(): WebOpener{
    private var fallback: CustomTabHelper.CustomTabFallback? = null
    lateinit var tabBuilder: CustomTabsIntent.Builder
    private var callback: WebLauncher.LaunchParams? = null

    init {
        configure()
    }


    /**
     * 初始化 Builder
     */
    fun configure(){
        // Replaces any earlier builder, so calling configure again discards settings made on the
        // old one.
        tabBuilder = CustomTabsIntent.Builder()
        tabBuilder.setShowTitle(true)
        tabBuilder.enableUrlBarHiding()
        tabBuilder.setToolbarColor(ContextCompat.getColor(AppCore.instance.getContext(), R.color.colorPrimary))
    }

    override fun openInCustomTab(url: String) {
        callback = WebPageRequest(url)
        try {
            // A new CustomTabsIntent is built from the shared builder on every call, so changes to
            // tabBuilder apply to later launches.
            WebLauncher.getInstance().launchCustomTab(AppCore.instance.getContext(), tabBuilder.build(), Uri.parse(url),fallback,callback)
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }


    override fun openInWebView(url: String) {
        callback = WebPageRequest(url)
        try {
            WebLauncher.getInstance().launchWebView(AppCore.instance.getContext(), url,callback)
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }




    companion object {
        @Volatile private var instance: ChromeTabOpener? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second read inside the lock stops two threads from both constructing one.
         */
        fun ensureInstance() {
            val sdk = AppCore.AppSdkRegistry.instance
            var rt = instance
            if (rt == null) {
                synchronized(this) {
                    rt = instance
                    if (null == rt) {
                        rt = ChromeTabOpener()
                        instance = rt
                    }
                }
            }
            // Runs on every call, so the registry is set again even when the instance already
            // existed.
            sdk.setWebOpener(rt!!)
        }
    }

}
