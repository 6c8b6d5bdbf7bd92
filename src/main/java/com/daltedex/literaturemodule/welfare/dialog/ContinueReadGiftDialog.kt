package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.view.ContinueReadGiftView

class ContinueReadGiftDialog : BaseDialogFragment() {
    /**
     * These fields are plain properties set by Launcher and never saved to arguments. A recreated
     * instance therefore has a null seriesBook and dismisses itself.
     */
    private var seriesBook: WelfareSeriesBookAct? = null
    private var source = ""
    private var bookId: Long = 0
    private var position: Int = 0

    private fun openReader(bookId: Long) {
        context?.apply {
            ActivityLauncher.startReader(this, BookReadEntrance(bookId, 0L, false, false, false, false, null))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_continue_read_gift
    }

    override fun setupWindow() {
        val window = dialog?.window ?: return
        window.apply {
            applyWindowStyle(window)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.75F
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no current activity there is nothing to show. The dialog closes before the shown
        // flag is recorded.
        if (seriesBook == null) {
            dismissAllowingStateLoss()
            return
        }
        // The flag is set only when there is content to display.
        AppStateCache.setSeriesBookContinueReadGiftDlgShow(true)

        seriesBook?.apply {
            requireView().findViewById<ContinueReadGiftView>(R.id.view_continue_read)?.let {
                it.bind(
                    this,
                    this@ContinueReadGiftDialog.source,
                    this@ContinueReadGiftDialog.bookId,
                    this@ContinueReadGiftDialog.position
                ) { item ->
                    val freeBookId = CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L
                    when (item.type) {
                        "bid" -> {
                            // "bid" opens the free book only if one exists (above 0) and it is not
                            // the current book, e.g. bookId 12 and free 34 opens 34. If they are
                            // equal, the dialog just closes.
                            if (this@ContinueReadGiftDialog.bookId != freeBookId && freeBookId > 0) {
                                openReader(freeBookId)
                            }
                        }
                        else -> {
                            // Other types switch to home tab 1 only when there is no current book
                            // (as with createPopup, where bookId stays 0) or the current book is
                            // the free book.
                            if (this@ContinueReadGiftDialog.bookId <= 0 || freeBookId == this@ContinueReadGiftDialog.bookId) {
                                ActivityLauncher.openHomeTabSlide(1)
                            }
                        }
                    }
                    // The dialog closes on every item tap, whether or not anything was opened.
                    dismissAllowingStateLoss()
                }
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_close)?.apply {
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }

    }


    companion object Launcher {
        /** The queue's popup (same as [createPopup]). */
        fun newInstance(): BaseDialogFragment = createPopup()

        fun show(fm: FragmentManager, source: String, bookid: Long, pos: Int) {
            val d = ContinueReadGiftDialog()
            d.source = source
            d.bookId = bookid
            d.position = pos
            d.seriesBook = ContinueReadGiftDelegate.getCurrentAct()
            d.show(fm, "ContinueReadGiftDialog")
        }

        /**
         * The popup variant leaves bookId and position at 0.
         */
        fun createPopup(): BaseDialogFragment {
            return ContinueReadGiftDialog().apply {
                this.source = "pop"
                this.seriesBook = ContinueReadGiftDelegate.getCurrentAct()
            }
        }
    }
}
