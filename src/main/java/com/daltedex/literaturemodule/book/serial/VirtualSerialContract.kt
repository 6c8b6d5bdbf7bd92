/*
 * Gives the ad handler a VirtualSerialView placed below the reader page's top tip area, and keeps
 * its theme in step with SerialRange events from the event bus.
 */
package com.daltedex.literaturemodule.book.serial

import android.view.View
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.readerad.handler.BaseAdContract
import com.daltedex.readerad.ui.AdBaseView
import io.reactivex.disposables.Disposable
import reader.page.core.theme.ReaderTheme

class VirtualSerialContract(
    private val activity: BaseADReaderActivity,
    width: Int,
    term: ReaderTheme?
) : BaseAdContract(
    "VIRTUAL_SERIAL",
    -1,
    activity,
    width,
    0,
    term
) {

    override fun createAdView(mViewTag: String): AdBaseView? {
        // When the manager reports the serial show started for the current book, a gift load is
        // requested; on success it refreshes whatever view adView holds then, and skips the
        // refresh if that is null.
        if (VirtualSerialManager.startSerialShow(activity.currentBookId)) {
            ContinueReadGiftDelegate.loadSeriesBookAct {
                if (it) {
                    (adView as VirtualSerialView?)?.refreshGift()
                }
            }
        }
        val pageFactory = activity.readFactory
        val topMargin = pageFactory.pageProperty.run {
            // The offset adds the top margin space, two tip margins and the tip font size, e.g. 20
            // + 2 × 8 + 12 = 48, then is truncated by toInt.
            topMarginSpace + tipMarginHeight * 2 + pageFactory.readConfig.mTipFontSize
        }
        val view = VirtualSerialView(activity).apply {
            applyTopMargin(topMargin.toInt())
            applyTheme(theme)
        }
        return view
    }

    override fun createDisposable(): Disposable {
        return RxEventBus.getInstance().toObservable(SerialRange::class.java).subscribe({
            applyTheme(it)
        }, { })
    }

}
