/*
 * Drives a multi-type book store feed. init maps each item type to a layout, and convert hands
 * each BookCityEntity to the custom view in that layout, along with the page type, page title and
 * callbacks. The host sets callbacks and the hasMoreData flag through setters, and convert reads
 * their current values at bind time. The attach and detach hooks track the banner and rank views
 * on screen so they can be paused, resumed or cancelled. They also make every row except the
 * big-picture type span the full staggered grid.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.view.BannerViewNew
import com.daltedex.literaturemodule.book.store.v2.view.BookListCallback
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreCityViewNew
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreClassifitionRankView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreHotNewBookView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreHotRankViewNew
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreHotTagView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreMayLikeViewNew
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreNavigationView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreNewBookPagerView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreRecommendHotLabelView
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreRecommendViewNew
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreSpecialViewNew
import com.daltedex.literaturemodule.book.store.v2.view.TitleBookView
import com.daltedex.literaturemodule.book.store.v2.view.rankexp.BookStoreRankExpContainerView
import com.daltedex.literaturemodule.book.store.v3.view.BiDuRankView
import com.daltedex.literaturemodule.book.store.v3.view.BiDuRecommendBookView
import com.daltedex.literaturemodule.book.store.v3.view.BookRankingListener
import com.daltedex.literaturemodule.book.store.v3.view.BookStoreMayLikeViewForStaggeredGridBigPic
import com.daltedex.literaturemodule.book.store.v3.view.BookStoreMayLikeViewForStaggeredGridTitle
import com.daltedex.literaturemodule.book.store.v3.view.RankRecWithTagView2
import com.daltedex.literaturemodule.global.ActivityLauncher

class StoreAdapterV2(
        private val pageType: Int,
        private val pageTitle: String,
): BaseNovelMultiItemQuickAdapter<BookCityEntity, BaseViewHolder>(null) {


    /**
     * Several types share a layout: 5 and 13 both inflate type3, and 11 and 14 both inflate type9;
     * convert tells them apart by passing different arguments to the same view.
     */
    init {
        // bannner
        addItemType(3, R.layout.frag_store_new_item_type1)
        // navigation
        addItemType(4, R.layout.frag_store_new_item_type2)
        // recommend books
        addItemType(5, R.layout.frag_store_new_item_type3)
        // ranking
        addItemType(6, R.layout.frag_store_new_item_type4_rank)
        // ranking(exp)
        addItemType(18, R.layout.frag_store_new_item_type4_rank_exp)
        // recommend
        addItemType(7, R.layout.frag_store_new_item_type5)
        // hot tags
        addItemType(9, R.layout.frag_store_new_item_type8)
        // tag(may you like)
        addItemType(10, R.layout.frag_store_new_item_type6)
        // tag(book city)
        addItemType(11, R.layout.frag_store_new_item_type9)
        // titleView
        addItemType(12, R.layout.frag_store_new_item_type10)
        // vertical one book
        addItemType(13, R.layout.frag_store_new_item_type3)
        // vertical one book tag
        addItemType(14, R.layout.frag_store_new_item_type9)

        // hot recommend labels
        addItemType(16, R.layout.frag_store_new_item_type11)

        // classification of rankings
        addItemType(17, R.layout.frag_store_new_item_type12)


        // the page for new books up date
        addItemType(20, R.layout.frag_store_new_item_type20)
        // Type 21 rows are bound through the hot new book view in convert.
        addItemType(21, R.layout.frag_store_new_item_type21)


        // reading interest
        addItemType(-2, R.layout.holder_store_reading_interest)

        // 薄荷精选
        addItemType(27, R.layout.item_bidu_rank_type)
        // 薄荷推荐 title
        addItemType(-3, R.layout.item_bidu_recommend_title_type)
        // 薄荷推荐 book
        addItemType(28, R.layout.item_bidu_recommend_type)
        // tag(may you like) exp, big picture
        addItemType(-12, R.layout.frag_store_v3_item_type10_exp_big)
        // tag(may you like) exp
        addItemType(34, R.layout.frag_store_v3_item_type6_exp)

        //小说榜单
        addItemType(22, R.layout.frag_store_v3_item_type22)
    }

    /**
     * When true, the row at the last position of mData gets a true flag in convert. For 10 rows,
     * only position 9 does. The flag stays false until setHasMoreData is called.
     */
    private var hasMoreData = false
    /**
     * Each callback field is read in convert and handed to the child view, so a callback set after
     * a row is bound reaches that row only once it is rebound.
     */
    private var hotTagChangeCallback :((Int) -> Unit) ?= null

    fun setHotTagChangeCallback(callback:((Int) -> Unit)){
        hotTagChangeCallback = callback
    }

    private var urbanHotChangeCallback :((Int,Long,Int) -> Unit) ?= null

    fun setUrbanHotChangeCallback(callback:((Int,Long,Int) -> Unit)){
        urbanHotChangeCallback = callback
    }

    /**
     * For page types 101 and 108, the incoming list is copied into a new ArrayList, so later
     * changes to the caller's list do not reach the adapter, and a null list becomes an empty one.
     * Other page types pass the list, or null, straight to the base class.
     */
    override fun setNewData(data: MutableList<BookCityEntity>?) {
        if (pageType == 101 || pageType == 108) {
            val fakeData = arrayListOf<BookCityEntity>()
            data?.let {
                fakeData.addAll(data)
            }
            super.setNewData(fakeData)
        } else {
            super.setNewData(data)
        }
    }

    private var recommendChangeCallback :((Int,Long,Int) -> Unit) ?= null

    fun setRecommendChangeCallback(callback:((Int,Long,Int) -> Unit)){
        recommendChangeCallback = callback
    }

    /**
     * Does nothing when no banner is attached; the rank view is not restarted here.
     */
    fun resumeBanner(){
        bannerView?.startAutoPlay()
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        val view = holder.itemView
        // Only one banner reference and one rank view reference are kept, so the last one attached
        // wins.
        if (view is BannerViewNew) {
            bannerView = view
        } else if(view is BiDuRankView) {
            biDuRankView = view
        }
        // Every row except the big-picture type spans all columns of a staggered grid, so only
        // big-picture cards sit side by side; other layout managers are left untouched.
        if (view !is BookStoreMayLikeViewForStaggeredGridBigPic){
            val layoutParams = view.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) layoutParams.isFullSpan = true
        }
    }

    private var labelChangeCallback :((Int,Int,String,String,Int,Int,BookListCallback) -> Unit) ?= null

    fun setLabelChangeCallback(callback:((Int,Int,String,String,Int,Int,BookListCallback) -> Unit)){
        labelChangeCallback = callback
    }

    private var rankCallback :((Int, BookLabel, Ranking?, BookRankingListener) -> Unit) ?= null

    /**
     * Accepts null, which removes the callback from type 22 rows on their next bind.
     */
    fun setRankCallback(rank: ((Int, BookLabel, Ranking?, BookRankingListener) -> Unit)?) {
        this.rankCallback = rank
    }

    fun setHasMoreData(hasMoreData: Boolean) {
        this.hasMoreData = hasMoreData
    }

    private var bannerView: BannerViewNew ?= null
    private var biDuRankView: BiDuRankView ?= null

    /**
     * Types with no branch here are inflated but never bound.
     */
    override fun convert(helper: BaseViewHolder, item: BookCityEntity) {
        when (helper.itemViewType) {
            12 -> helper.getView<TitleBookView>(R.id.book_view_store).setBookData(
                item
            )
            // The last argument is true only when more data exists and this row sits at the final
            // position of mData; types 7, 9, 11, 6, 18 and 13 compute the same flag.
            5 -> {
                helper.getView<BookStoreRecommendViewNew>(R.id.store_recommend_view).bind(
                    item,
                    helper.layoutPosition,
                    recommendChangeCallback,
                    extra = hasMoreData && helper.layoutPosition == mData.size - 1
                )
            }
            // Unlike type 11, this branch passes true positionally and never computes the last-row
            // flag.
            14 -> {
                helper.getView<BookStoreCityViewNew>(R.id.book_city).let {
                    it.setOnClickUrbanHotChange(urbanHotChangeCallback)
                    it.bindData(helper, item, true, channel = pageType)
                }
            }
            7 -> {
                helper.getView<BookStoreSpecialViewNew>(R.id.view_special).bindData(
                    item,
                    pageType ,
                    pageTitle,
                    hasMoreData && helper.layoutPosition == mData.size - 1
                )
            }
            // The hot tag callback is set again on every bind, so a recycled view carries the
            // adapter's current callback.
            9 -> {
                helper.getView<BookStoreHotTagView>(R.id.view_hot_tag).let {
                    it.setOnClickHotTagChange(hotTagChangeCallback)
                    it.bind(item, helper.layoutPosition, pageType, hasMoreData && helper.layoutPosition == mData.size - 1)
                }
            }
            11 -> {
                helper.getView<BookStoreCityViewNew>(R.id.book_city).let {
                    it.setOnClickUrbanHotChange(urbanHotChangeCallback)
                    it.bindData(helper, item, hideBottomSpace = hasMoreData && helper.layoutPosition == mData.size - 1, channel = pageType)
                }
            }
            10 -> {
                helper.getView<BookStoreMayLikeViewNew>(R.id.view_may_like).setTitle(item.id, item.title, pageType)
            }
            34 -> {
                helper.getView<BookStoreMayLikeViewForStaggeredGridTitle>(R.id.view_may_like).bindTitles(item.title, ResUtils.getString2(R.string.joy_store_001))
            }
            // The nullable lookup means a layout without ranking_view_new is skipped rather than
            // bound; type 18 does the same with a different view class.
            6 -> {
                helper.getView<BookStoreHotRankViewNew?>(R.id.ranking_view_new)?.bindCity(
                    item,
                    pageType,
                    hasMoreData && helper.layoutPosition == mData.size - 1)
            }
            18 -> {
                helper.getView<BookStoreRankExpContainerView?>(R.id.ranking_view_new)?.bindCity(
                    item, pageType,
                    hasMoreData && helper.layoutPosition == mData.size - 1)
            }
            3 -> {
                helper.getView<BannerViewNew>(R.id.holder_store_banner).bind(item,pageTitle)
            }
            // The lambda calls notifyDataSetChanged, so whatever the navigation view triggers
            // rebinds every row of the feed, not just this one.
            4 -> {
                helper.getView<BookStoreNavigationView?>(R.id.navigation)?.bind(item, pageType) {notifyDataSetChanged()}
            }
            // Same view as type 5, but it also passes true and the page type, which type 5 leaves
            // out.
            13 -> {
                helper.getView<BookStoreRecommendViewNew>(R.id.store_recommend_view).bind(
                item,
                helper.layoutPosition,
                recommendChangeCallback,
                true, pageType,
                hasMoreData && helper.layoutPosition == mData.size - 1)
            }
            // The callback is set before bind; its last parameter is a BookListCallback supplied
            // from the view side.
            16 ->{
                helper.getView<BookStoreRecommendHotLabelView>(R.id.view_recommend_hot_tag).also {
                    it.setOnLabelChangeCallback(labelChangeCallback)
                    it.bind(helper,item,pageType)
                }
            }
            17 ->{
                helper.getView<BookStoreClassifitionRankView>(R.id.view_classification_rank).bindData(item)
            }
            -2 -> {
                // Every -2 row shares the single StoreNavigateClickListener object instead of
                // allocating a listener on each bind.
                helper.itemView.setOnClickListener(StoreNavigateClickListener)
            }
            20 -> {
                helper.getView<BookStoreNewBookPagerView>(R.id.view_new_book).bindData(item) }

            21 -> {
                helper.getView<BookStoreHotNewBookView>(R.id.hot_new_book_view).bindCityEntity(item, pageType, false) }

            // A null or empty books list hides the rank view instead of binding it; visibility is
            // set on every bind because rows are recycled.
            27 -> {
                val rankView = helper.getView<BiDuRankView>(R.id.vBiDuRank)
                if (item.books.isNullOrEmpty()){
                    rankView?.visibility = View.GONE
                } else {
                    rankView?.visibility = View.VISIBLE
                    rankView.bindEntity(item)
                }
            }

            // A null book hides the view; otherwise the view is shown and bound.
            28 -> {
                val recommendView = helper.getView<BiDuRecommendBookView>(R.id.vBiDuRecommend)
                if (item.book == null){
                    recommendView?.visibility = View.GONE
                } else {
                    recommendView?.visibility = View.VISIBLE
                    recommendView.bindBook(item.book!!)
                }
            }
            -3 -> {
                // The root view of item_bidu_recommend_title_type must be a TextView, or this cast
                // throws.
                val tvTilte = helper.itemView as TextView
                tvTilte.text  = item.title
            }
            22 ->{
                // Passes rankCallback and the row's layout position to the view.
                helper.getView<RankRecWithTagView2>(R.id.srwtv_rank).bindData(item, rankCallback,helper.layoutPosition)
            }

            -12 -> {
                // The type check leaves the row unbound when view_may_like is missing or is
                // another class.
                helper.getView<View?>(R.id.view_may_like)?.let {
                    if (it is BookStoreMayLikeViewForStaggeredGridBigPic){
                        it.bindData(item)
                    }
                }
            }
        }
    }

    /**
     * Stops the banner or cancels the rank view's tasks, then drops the reference, so later calls
     * to resumeBanner and releaseBannerAndRank skip a view that is off screen.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val view = holder.itemView
        if (view is BannerViewNew) {
            bannerView?.stopAutoPlay()
            bannerView = null
        } else if (view is BiDuRankView) {
            biDuRankView?.cancelTasks()
            biDuRankView = null
        }
    }

    /**
     * Pauses both views but keeps their references, so resumeBanner can restart the banner; the
     * rank view gets cancelAutoSwitch here, not the cancelTasks used on detach.
     */
    fun releaseBannerAndRank() {
        bannerView?.stopAutoPlay()
        biDuRankView?.cancelAutoSwitch()
    }

    // Opens the reading interest page
    private object StoreNavigateClickListener : View.OnClickListener{
        /**
         * Uses the clicked view's context, so no reference to an activity is stored.
         */
        override fun onClick(v: View) {
            ActivityLauncher.startReadingInterest(v.context, 2)
        }

    }

}
