/*
 * Shows a horizontally paging banner of book cover cards inside a LinearLayout, built on the
 * ViewPager2 from the inflated layout. Initialization wires the adapter, a composite page
 * transformer and padding on the pager's inner RecyclerView so the neighbouring covers peek in on
 * both sides. A page-change callback jumps to page 2 once, on the first selection, when there are
 * more than five items. Each bound card reports a show event. A tap records analytics, tags the
 * book's tracking model with the detail route and opens the book detail screen.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.stat.EventTracker
import com.daltedex.library.utils.DimenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.view.banner.BannerPageTransformer
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.global.log.AppLogger
import com.daltedex.literaturemodule.view.BookCoverView
import kotlinx.android.synthetic.main.layout_new_book_top_banner.*

/**
 *  顶部banner
 */
class NewBookTopBannerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : LinearLayout(context, attributeSet) {

    private val logTag = "BannerView"

    private val bannerAdapter = NewBookTopBannerAdapter(ArrayList())

    private val pageTransformer = CompositePageTransformer()

    // Cleared after the first onPageSelected, so the jump to page 2 can happen at most once per
    // view instance.
    private var canLoop = true

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            AppLogger.log(logTag, "onPageSelected $position")
            // Only with more than five items, for example six, does the first selection move to
            // index 2. With five or fewer items, or no adapter (count 0), the pager stays where it
            // is.
            if (canLoop && (banner.adapter?.itemCount ?: 0) > 5) {
                banner.currentItem = 2
            }
            canLoop = false
        }
    }


    init {
        View.inflate(context, R.layout.layout_new_book_top_banner, this)
        banner.adapter = bannerAdapter
        pageTransformer.addTransformer(BannerPageTransformer())
        // Must run after inflation. It adds the MarginPageTransformer, so the composite applies
        // BannerPageTransformer first and the margin one second, and both are in place before
        // setPageTransformer is called.
        adjustPagePadding()
        banner.setPageTransformer(pageTransformer)
        // Keeps two pages on each side laid out, so the covers shown in the padded area are
        // already rendered.
        banner.offscreenPageLimit = 2
        banner.registerOnPageChangeCallback(pageChangeCallback)
    }

    /**
     * 给内部RecyclerView留出左右边距，使相邻页面可见
     */
    private fun adjustPagePadding() {
        // 134dp on each side. verticalPadding is always 0, so each sum below is just the
        // horizontal padding.
        val horizontalPadding = DimenUtil.dp2px(134f)
        val verticalPadding = Math.abs(0)
        pageTransformer.addTransformer(MarginPageTransformer(0))
        (banner.getChildAt(0) as RecyclerView).apply {
            setPadding(
                horizontalPadding + verticalPadding,
                banner.paddingTop,
                horizontalPadding + verticalPadding,
                banner.paddingBottom
            )
            // Lets pages draw into the padded area instead of being clipped, which is what makes
            // the side pages visible.
            clipToPadding = false
        }
    }


    private class NewBookTopBannerAdapter(list: MutableList<Book>) :
        BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_new_book_top_banner, list) {
        override fun convert(helper: BaseViewHolder, c: Book?) {
            c?.let {
                // Fires on every bind, so a card that is scrolled back into view is reported
                // again.
                NtuActionTracer.track(NtuAction.SHOW, c.bookId, c.ntuModel)
                helper.getView<TextView>(R.id.tv_right_label).visibility =
                    if (c.isExclusive == 1) View.VISIBLE else View.GONE
                helper.getView<BookCoverView>(R.id.bv_book_cover).apply {
                    loadCover(c.bookCoverImage)
                    findViewById<ImageView>(R.id.iv_shadow).visibility = View.GONE
                    setOnClickListener {
                        EventTracker.record(
                            "path_new_book_page",
                            "key_new_book_page_click",
                            "banner_click_${c.bookId}"
                        )
                        // Set on the book's own tracking model before the click is tracked, so
                        // both the click event and the detail screen carry the detail route.
                        c.ntuModel.route = NtuRoute.DETAIL.value
                        NtuActionTracer.track(
                            NtuAction.CLICK,
                            c.bookId,
                            c.ntuModel
                        )
                        BookNavigator.openBookDetail(
                            mContext,
                            BookDetailEntrance(
                                bookId = c.bookId,
                                bookTitle = c.bookTitle ?: "",
                                ntuModel = c.ntuModel
                            )
                        )
                    }
                }
                helper.getView<TextView>(R.id.tv_name).text = c.bookTitle
            }
        }
    }
}
