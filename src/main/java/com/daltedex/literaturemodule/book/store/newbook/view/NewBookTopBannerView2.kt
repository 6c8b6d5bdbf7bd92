/*
 * Shows the same kind of book cover cards as the ViewPager2 banner, but in a list driven by a
 * ScaleLayoutManager with BannerPageTransformer and looping turned on. The adapter starts empty,
 * and bindData swaps in a copy of the entity's books. Binding a card reports a show event. Tapping
 * its cover tags the book's tracking model with the detail route, reports the click and opens the
 * book detail screen.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.utils.DimenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.book.store.newbook.view.banner.BannerPageTransformer
import com.daltedex.literaturemodule.book.store.newbook.view.banner.ScaleLayoutManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.view.BookCoverView
import kotlinx.android.synthetic.main.layout_new_book_top_banner2.*

class NewBookTopBannerView2 @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : LinearLayout(context, attributeSet) {
    private val bannerAdapter = NewBookTopBanner2Adapter(ArrayList())

    init {
        View.inflate(context, R.layout.layout_new_book_top_banner2, this)
        banner.adapter = bannerAdapter

        val layoutManager = ScaleLayoutManager(context, DimenUtil.dp2px(0f))
        layoutManager.setTransformer(BannerPageTransformer())
        layoutManager.setLoopEnabled(true)
        banner.layoutManager = layoutManager
    }

    fun bindData(data: NewBookEntity2?) {
        // Requires both data and its books to be non-null, otherwise a NullPointerException is
        // thrown. toMutableList hands the adapter a new list, so later changes to the entity's
        // list do not reach it.
        bannerAdapter.setNewData(data!!.books!!.toMutableList())
    }

    private class NewBookTopBanner2Adapter(list: MutableList<Book>) :
        BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_new_book_top_banner2, list) {
        override fun convert(helper: BaseViewHolder, c: Book?) {
            c?.let {
                // Runs on every bind, so each time a card is rebound it is reported as shown
                // again.
                NtuActionTracer.track(NtuAction.SHOW, c.bookId, c.ntuModel)
                helper.getView<TextView>(R.id.tv_right_label).visibility =
                    if (c.isExclusive == 1) View.VISIBLE else View.GONE
                helper.getView<BookCoverView>(R.id.bv_book_cover).apply {
                    loadCover(c.bookCoverImage)
                    findViewById<ImageView>(R.id.iv_shadow).visibility = View.GONE
                    setOnClickListener {
                        // Written into the book's tracking model before the click is tracked, so
                        // the tracked click carries the detail route. Unlike the ViewPager2
                        // banner, no separate analytics click event is recorded here.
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
