/*
 * Connects the reader's tagged page items to the activity's ad contracts and their views.
 * resolveContract maps a tag to a contract. attachAdView places that contract's view in the
 * read_controller layout over the page, and installs a draw listener that snapshots the view into
 * a bitmap to repaint the page. getCachedBitmap supplies ready bitmaps per tag. The ImageData's
 * view, bitmap, size and position are read and written across these calls.
 */
package com.daltedex.literaturemodule.commercial.core

import android.graphics.Bitmap
import android.text.TextUtils
import android.widget.RelativeLayout
import com.daltedex.literaturemodule.R
import com.daltedex.readerad.handler.BaseAdContract
import com.daltedex.readerad.ui.AdBaseView
import com.dalmeria.readerlib.ReaderView
import com.dalmeria.readerlib.model.ImageData
import ads.reader.core.callback.AdDrawListener
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

object AdViewHelper {
    /**
     * Only "Unlock" and "VIRTUAL_SERIAL" resolve; any other tag reaches the !! below and throws
     * NullPointerException.
     */
    fun resolveContract(activity: BaseADReaderActivity, tag: String): BaseAdContract {
        val readFactory = activity.readFactory
        val contract: BaseAdContract? = when {
            TextUtils.equals(tag, "Unlock") -> activity.chapterUnlockContract
            TextUtils.equals(tag, "VIRTUAL_SERIAL") -> {
                // The serial contract is resized to the full screen height only while a chapter is
                // open; otherwise it is returned with its previous height.
                if (readFactory.isChapterOpen) {
                    val contract = activity.virtualSerialContract
                    contract.setHeight(readFactory.readProperty.screenHeight)
                }
                activity.virtualSerialContract
            }
            else -> null
        }
        return contract!!
    }

    fun attachAdView(activity: BaseADReaderActivity, img: ImageData) {
        val readFactory = activity.readFactory
        val mReadView = activity.findCachedView(R.id.view_reader) as ReaderView
        val controller = activity.findCachedView(R.id.read_controller) as RelativeLayout
        val contract = resolveContract(activity, img.tag)

        // With autoUnlock, a view still alive from an earlier attach is moved into the controller,
        // and the rest of the setup is skipped.
        if (activity.autoUnlock) {
            // 复用已创建的广告视图
            img.view?.get()?.let { adBaseView ->
                AdViewRenderer.detachFromParent(adBaseView)
                controller.addView(adBaseView)
                activity.lockView = contract.getOrCreateAdView()
                return
            }
        }

        AdViewRenderer.detachFromParent(contract.getOrCreateAdView())
        val adView = contract.attachDrawListener(object : AdDrawListener {
            override fun redraw() {
                val view = contract.getOrCreateAdView()
                // Nothing is drawn while mReadView.isRunning is true, or when the weakly held view
                // has already been collected.
                if (view != null && !mReadView.isRunning) {
                    val soureceView = img.view?.get() ?: return
                    // 将广告视图绘制成位图后刷新当前页
                    val bitmap = AdViewRenderer.renderViewToBitmap(
                        contract.getCurrentTheme(),
                        soureceView,
                        img.width,
                        img.height
                    )
                    // The bitmap sits in img only for this drawCurPage call and is cleared right
                    // after.
                    img.bitmap = SoftReference<Bitmap>(bitmap)
                    mReadView.drawCurPage(false)
                    img.bitmap = null
                }
            }
        })

        val lp = RelativeLayout.LayoutParams(img.width, img.height)
        lp.topMargin = img.position.y.toInt()
        if (!(img.tag == "Unlock" || img.tag == "VIRTUAL_SERIAL")) {
            lp.leftMargin = readFactory.readProperty.marginWidth
            lp.rightMargin = readFactory.readProperty.marginWidth
            contract.getOrCreateAdView()?.let {
                it.left = readFactory.readProperty.marginWidth
            }
        }
        contract.getOrCreateAdView()?.layoutParams = lp
        contract.getOrCreateAdView()?.top = img.position.y.toInt()
        contract.getOrCreateAdView()?.let {
            // A finishing or destroyed activity returns here, leaving img.view and lockView
            // unchanged.
            if (activity.isFinishing || activity.isDestroyed) return
            controller.addView(adView)
        }
        // Set after the listener is attached; redraw reads img.view lazily, so it sees this value.
        // Because the view is held weakly, once it is collected both the reuse path and redraw get
        // null.
        img.view = WeakReference(adView)
        activity.lockView = contract.getOrCreateAdView()
    }

    fun getCachedBitmap(activity: BaseADReaderActivity, img: ImageData): Bitmap? {
        return when (img.tag) {
            "Unlock" -> activity.chapterUnlockContract.getBitmap()
            "VIRTUAL_SERIAL" -> activity.virtualSerialContract.getBitmap()
            "cover" -> {
                // Yields null when the soft reference was cleared or the bitmap was recycled.
                val bitmap = activity.cachedBitmap?.get()
                if (bitmap != null && !bitmap.isRecycled) bitmap else null
            }
            else -> null
        }
    }
}
