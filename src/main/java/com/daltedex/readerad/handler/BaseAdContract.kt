/*
 * Builds an ad view for a reader page, either as a live view or as a themed bitmap snapshot cached
 * by ad type. Subclasses can add a subscription through createDisposable and replace createAdView.
 * For a FragmentActivity context, the constructor registers for ON_DESTROY so that dispose runs
 * automatically. Two views are kept: adView for live display and drawView only for rendering
 * snapshots. applyTheme updates both and drops the cached snapshot so that the next getBitmap
 * redraws it.
 */
package com.daltedex.readerad.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.daltedex.readerad.model.ModelFactory
import com.daltedex.readerad.ui.AdBaseView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import reader.page.core.callback.AdDrawListener
import reader.page.core.callback.BookIdProvider
import reader.page.core.theme.ReaderTheme
import reader.page.core.util.resolveColor

abstract class BaseAdContract(private val viewTag: String,
                              protected val adType: Int,
                              protected val context: Context,
                              private val width: Int,
                              private var height: Int,
                              var theme: ReaderTheme?) : LifecycleObserver {

    val host: BookIdProvider?
        get() = context as? BookIdProvider

    private var viewInitialized = false

    private val disposables = CompositeDisposable()

    var adView: AdBaseView? = null
    private var drawView: AdBaseView? = null

    init {
        // This runs in the base constructor, so an override executes before the subclass's own
        // properties are initialized.
        createDisposable()?.let { disposables.add(it) }
        // For other contexts nothing calls dispose automatically, so the owner must call it.
        if (context is FragmentActivity) {
            context.lifecycle.addObserver(this)
        }
    }

    open fun getHeight(): Int {
        return height
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun getCurrentTheme(): ReaderTheme? {
        return theme
    }

    open fun dispose() {
        disposables.dispose()
    }

    open fun createDisposable(): Disposable? {
        return null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        dispose()
    }

    private fun initAdView() {
        if (!viewInitialized) {
            adView = createAdView(viewTag)
            adView?.setTheme(theme)
            adView?.applyTheme(theme)
            viewInitialized = true
        }
    }

    fun applyTheme(theme: ReaderTheme?) {
        this.theme = theme
        drawView?.setTheme(theme)
        drawView?.applyTheme(theme)
        adView?.setTheme(theme)
        adView?.applyTheme(theme)
        adView?.getReDrawView()?.redraw()
        // Evicting the cached bitmap forces getBitmap to re-render with the new theme; the cache
        // key is only adType, not tag or size.
        BitmapCache.instance.remove(adType)
    }

    // Cached per ad type; redrawn when missing or recycled
    open fun getBitmap(): Bitmap? {
        var bitmap = BitmapCache.instance.get(adType)
        if (bitmap == null || bitmap.isRecycled) {
            initDrawView()
            // Each cache miss creates a fresh drawView, and createAdView must return a view here
            // or the cast throws. With width 1000 and height 200, the cached bitmap ends up about
            // 800 by 160 after scaling.
            bitmap = drawViewToBitmap(drawView as View, width, getHeight())
            BitmapCache.instance.put(adType, bitmap)
        }
        return bitmap
    }

    open fun attachDrawListener(listener: AdDrawListener?): View? {
        // Always builds a new view and marks it initialized, so a later getOrCreateAdView returns
        // this one; only setTheme is called, not applyTheme.
        adView = createAdView(viewTag)
        adView?.setTheme(theme)
        adView?.setReDrawView(listener)
        viewInitialized = true
        return adView
    }

    open fun getOrCreateAdView(): AdBaseView? {
        initAdView()
        return adView
    }

    fun createEmptyBitmap(): Bitmap? {
        // Uses the height field directly, so an overridden getHeight does not change this size.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        Canvas(bitmap).drawColor(0)
        return bitmap
    }

    fun initDrawView() {
        drawView = createAdView(viewTag)
        drawView?.setTheme(theme)
        drawView?.applyTheme(theme)
    }

    open fun createAdView(mViewTag: String): AdBaseView? {
        return ModelFactory.createView(mViewTag, adType, context)
    }

    fun drawViewToBitmap(
            view: View,
            measureWidth: Int,
            measureHeight: Int,
            config: Bitmap.Config = Bitmap.Config.RGB_565,
            drawer: ((Canvas) -> Unit)? = null): Bitmap? {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.EXACTLY)
        // EXACTLY specs force the view to measureWidth by measureHeight; zero in either makes
        // createBitmap throw.
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.width, view.height, config)
        val canvas = Canvas(bitmap)
        // Without a custom drawer the theme background is painted
        drawer?.invoke(canvas) ?: run {
            theme?.let {
                it.backgroundColor()?.let { color ->
                    canvas.drawColor(color.resolveColor())
                }
            }
        }
        view.draw(canvas)
        // The full-size bitmap is recycled after scaling, so callers only ever hold the 0.8-sized
        // copy.
        return bitmap.scaleBitmap(0.8f)
    }


    private fun Bitmap?.scaleBitmap(scale: Float): Bitmap? {
        if (this == null) {
            return null
        }
        val width = this.width
        val height = this.height
        val matrix = Matrix()
        matrix.preScale(scale, scale)
        val newBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
        // createBitmap can return the source itself, which must not be recycled because it is the
        // result.
        if (newBitmap == this) {
            return newBitmap
        }
        this.recycle()
        return newBitmap
    }

}
