/*
 * Hands out CommonWebView instances and takes them back through one shared, lazily created pool.
 * obtain reuses the first cached view if it is still alive, and otherwise builds a new one. Either
 * way the view is recorded as active. recycle detaches a view from its parent, clears its page,
 * clients, listeners, cache, history and JS API, and drops it from the active list. It then keeps
 * the view for reuse only while the cache is below maxCacheSize.
 */
package com.daltedex.literaturemodule.webview

import android.content.Context
import android.view.ViewGroup
import com.daltedex.literaturemodule.global.logger.Logger

import java.lang.ref.SoftReference

class WebViewPool {

    /**
     * Soft references let the garbage collector reclaim idle views under memory pressure, so an
     * entry may come back empty.
     */
    private val cachedViews: MutableList<SoftReference<CommonWebView>> = mutableListOf<SoftReference<CommonWebView>>()
    private val activeViews = mutableListOf<CommonWebView>()
    private var maxCacheSize = 0
    private var activeCount = 0

    fun obtain(context: Context): CommonWebView? {
        // Only the head entry is checked. If its referent has been cleared, a new view is built
        // instead.
        return if (cachedViews.size > 0 && cachedViews[0].get() != null) {
            val commonWebView: CommonWebView = cachedViews[0].get()!!
            cachedViews.removeAt(0)
            ++this.activeCount
            this.activeViews.add(commonWebView)
            Logger.logDebug("WebViewPool", "Get commonWebView from cache")
            commonWebView
        } else {
            // The application context keeps a pooled view from holding on to the activity that
            // first requested it.
            val commonWebView: CommonWebView = CommonWebView(context.applicationContext)
            Logger.logDebug("WebViewPool", "New CommonWebView")
            this.activeViews.add(commonWebView)
            ++this.activeCount
            commonWebView
        }
    }

    /**
     * A null view is ignored, so a caller can pass a field that was never set.
     */
    fun recycle(viewGroup: ViewGroup, commonWebView: CommonWebView?) {
        if (commonWebView != null) {
            viewGroup.removeView(commonWebView)
            commonWebView.loadUrl("")
            commonWebView.setWebChromeClient(null)
            commonWebView.setWebClientListener(null)
            commonWebView.clearCache(true)
            commonWebView.clearHistory()
            commonWebView.listener = null
            commonWebView.releaseJsApi()
            activeViews.remove(commonWebView)
            // When the cache is already at maxCacheSize, the view is simply not retained.
            if (cachedViews.size < this.maxCacheSize) {
                val softReference: SoftReference<CommonWebView> =
                    SoftReference<CommonWebView>(commonWebView)
                cachedViews.add(softReference)
            }

            --this.activeCount
        }
    }

    companion object {
        /**
         * The default lazy delegate is synchronized, so concurrent first access still yields one
         * pool.
         */
        val instance: WebViewPool by lazy { WebViewPool() }

        fun getInstanceLazy(): WebViewPool = instance

    }

}
