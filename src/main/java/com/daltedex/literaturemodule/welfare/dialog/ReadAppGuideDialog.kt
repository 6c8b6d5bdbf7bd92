/*
 * Shows a dimmed dialog that slides in from the bottom and promotes installing a separate reading
 * app as a reward task. When its view is created, it reads the reward day count and an optional
 * landing book from ReadAppDelegate. It then switches between a generic guide layout and a book
 * card, reports a show event, and wires the close and download buttons. The only state is source,
 * which show sets before the fragment is displayed and which every analytics event carries.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate

class ReadAppGuideDialog : BaseDialogFragment() {

    /**
     * Analytics origin of the dialog. It stays empty unless assigned through show, and is sent
     * unchanged with the show event and both click events.
     */
    private var source: String = ""

    override fun getLayoutId(): Int {
        return R.layout.dlg_readapp_guide
    }

    override fun setupWindow() {
        // Returns silently when there is no dialog window yet, so none of the styling below is
        // applied in that case.
        val window = dialog?.window ?: return
        applyWindowStyle(window)
        // A transparent window background leaves only the inflated layout visible, while dimAmount
        // 0.8 darkens the screen behind it.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.attributes.dimAmount = 0.8f
        window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is added, so this request has to stay
        // ahead of super.onCreateView, which inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Falls back to 1 day when there is no task or the field is null, so the text below always
        // gets a number.
        val installRewardNoAdsDays = ReadAppDelegate.instance.getTask()?.installRewardNoAdsDays ?: 1

        requireView().findViewById<DDinProSemiBoldTextView?>(R.id.tv_days)?.let {
            // A count above 1 picks joy_no_ad_card_030 and 1 or less picks joy_no_ad_card_029, and
            // both are formatted with the same count. For example, 3 takes the first resource and
            // 1 the second.
            it.text = if (installRewardNoAdsDays > 1) {
                ResUtils.formatString(R.string.joy_no_ad_card_030, installRewardNoAdsDays)
            } else {
                ResUtils.formatString(R.string.joy_no_ad_card_029, installRewardNoAdsDays)
            }
        }
        val landingBook = ReadAppDelegate.instance.getLandingBook()
        // Without a landing book, the guide row and extra-reward tag are shown and the book card
        // is hidden. With one, the reverse happens and the card is filled from the book. The
        // download button label differs between the two cases.
        if(landingBook ==null){
            requireView().findViewById<ConstraintLayout?>(R.id.cl_read_guide_book)?.visibility=View.GONE
            requireView().findViewById<LinearLayout?>(R.id.ll_read_guide)?.visibility=View.VISIBLE
            requireView().findViewById<DDinProSemiBoldTextView?>(R.id.extra_reward_tag)?.visibility=View.VISIBLE
            requireView().findViewById<ManropeBoldTextView?>(R.id.tv_download)?.text= ResUtils.getString2(R.string.joy_welfare_189)
        }else{
            requireView().findViewById<ConstraintLayout?>(R.id.cl_read_guide_book)?.visibility=View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.ll_read_guide)?.visibility=View.GONE
            requireView().findViewById<DDinProSemiBoldTextView?>(R.id.extra_reward_tag)?.visibility=View.GONE
            requireView().findViewById<BookCoverView?>(R.id.readAppBookCover)?.loadHalfCornerCover(landingBook.coverUrl)
            requireView().findViewById<ManropeBoldTextView?>(R.id.readAppBookName)?.text=landingBook.bookName
            // A null label list, or one shorter than two, gives null text for that tag instead of
            // an exception.
            requireView().findViewById<ManropeRegularTextView?>(R.id.readAppBookTag1)?.text=landingBook.labels?.getOrNull(0)
            requireView().findViewById<ManropeRegularTextView?>(R.id.readAppBookTag2)?.text=landingBook.labels?.getOrNull(1)
            requireView().findViewById<ManropeBoldTextView?>(R.id.tv_download)?.text=ResUtils.getString2(R.string.joy_welfare_206)
        }
        // The show event is sent on every view creation, with book_id set to 0 when there is no
        // landing book.
        EventReporter.reportPath(
            "reward_readict_download_pop_show",mapOf(
                Pair(
                    "source",
                    source
                ),
                Pair(
                    "book_id",
                    landingBook?.bookId ?: 0L
                )
            )
        )

        requireView().findViewById<AppCompatImageView?>(R.id.iv_close)?.setOnClickListener {
            EventReporter.reportPath(
                "reward_readict_download_pop_click"
                ,mapOf(Pair("source", source),
                    Pair("action","close")
                )
            )
            dismissAllowingStateLoss()
        }

        requireView().findViewById<LinearLayout?>(R.id.ll_download_btn)?.setOnClickListener {
            // Taps that DoubleClickChecker flags as repeats for this view, given the 1000
            // argument, are ignored so the event and launch do not fire twice.
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            EventReporter.reportPath("reward_readict_download_pop_click", mapOf(Pair("source", source),Pair("action","button"),
            Pair("book_id",landingBook?.bookId ?: 0L)))
            // Passes a fixed package name and the book id, which is null without a landing book,
            // to WelfareManager.
            WelfareManager.instance.launchPackageWithBook(
                context,
                "com.novel.fiction.read.story.book",
                landingBook?.bookId
            )
            dismissAllowingStateLoss()
        }
    }

    companion object {
        /**
         * Creates a fresh instance, stores source in its field, and shows it under the tag
         * ReadAppGuideDialog.
         */
        fun show(fm: FragmentManager, source: String) {
            ReadAppGuideDialog().apply {
                this.source = source
            }.show(fm, "ReadAppGuideDialog")
        }
    }
}
