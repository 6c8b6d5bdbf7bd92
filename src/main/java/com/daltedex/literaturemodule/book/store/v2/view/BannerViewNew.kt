/*
 * Shows the store's banner row inside a RecyclerView item. bind keeps a BookCityEntity and page
 * title, hides the row when there are no banners, and otherwise passes one image URL per banner to
 * the Banner widget. Page selection, exposure and tap handling all read that stored entity by
 * position, so the URL list must stay index-aligned with the entity's banner list.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.store.banner.BannerWebEntrance
import com.daltedex.literaturemodule.book.store.booklist.BookListEntrance
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewRecordTracker
import com.daltedex.literaturemodule.utils.BannerImageLoader
import com.daltedex.literaturemodule.webview.WebViewActionRouter
import com.youth.banner.Banner
import com.youth.banner.g.b_2

class BannerViewNew : FrameLayout, b_2, RecorderProvider {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.holder_store_banner2_new, this)
        banner = findViewById(R.id.banner_store)
        val layoutParams = banner.layoutParams
        // Width is the screen width minus 15dp and height is a third of it, using integer
        // division: a 1080-px screen where dp2px(15f) returns 45 gives 1035 by 345.
        layoutParams.width = ScreenUtil.getScreenWidth() - DensityUtils.dp2px(15.0f)
        layoutParams.height = layoutParams.width / 3
        banner.layoutParams = layoutParams

        banner.a(1)
        banner.a(BannerImageLoader()) // 设置图片加载器
        banner.b(3000) // 设置轮播时间
        // The view itself is passed to banner.a as its b_2 implementation; the a(position)
        // override below opens the chosen banner.
        banner.a(this)
        banner.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The tracker, if getRecorderHelper has made one, gets every selection, but the show
            // event fires only when the position changes. currentPosition starts at -1, so the
            // first selection, even position 0, is reported.
            override fun onPageSelected(position: Int) {
                exposureHelper?.recordPosition(position)
                if (currentPosition != position) {
                    EventReporter.reportValue(resolveBannerPath(pageTitle), "key_banner", "show_$position")
                    currentPosition = position
                }
            }

        })
    }

    private var exposureHelper: ViewRecordTracker? = null
    /**
     * Each call builds a fresh tracker and replaces exposureHelper, so page selections feed only
     * the latest one. Exposed positions inside the current banner list record a SHOW with that
     * item's book id and ntuModel. Positions past the list size, or a null list, are skipped.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        exposureHelper = ViewRecordTracker(banner, object : ExposureListener {
            override fun onExposed(showList: MutableList<Int>?) {
                showList?.forEach { position ->
                    if ((entity?.banners?.size ?: 0) > position) {
                        val item = entity?.banners?.get(position)
                        if (item != null) {
                            ReadingRecorder.recordReadAction(NtuAction.SHOW, item.book_id.toLong(), item.ntuModel)
                        }
                    }
                }
            }
        })
        return exposureHelper!!
    }

    /**
     * Calling startAutoPlay on attach and stopAutoPlay on detach keeps banner.c() and banner.d()
     * paired with the row's time in the window, for example when the RecyclerView detaches and
     * reattaches it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoPlay()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoPlay()
    }

    fun stopAutoPlay() {
        banner.d()
    }

    fun startAutoPlay() {
        banner.c()
    }

    private val banner: Banner

    private val imageUrls: ArrayList<String> = ArrayList()
    /**
     * Set only by bind. Before the first bind, entity is null, so taps return early and exposures
     * record nothing.
     */
    private var entity: BookCityEntity? = null
    private var pageTitle: String = ""

    /**
     * Acts only when itemView has RecyclerView layout params and returns unchanged otherwise.
     * Hiding uses GONE plus a 0-by-0 size so the row takes no space, and reassigning layoutParams
     * applies the new size.
     */
    fun setVisibility(visible: Boolean, itemView: View) {
        val layoutParams = itemView.layoutParams
        val lp: ViewGroup.MarginLayoutParams? = layoutParams as? RecyclerView.LayoutParams
        if (lp == null) return
        if (visible) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.setVisibility(View.VISIBLE)
        } else {
            itemView.setVisibility(View.GONE)
            lp.height = 0
            lp.width = 0
        }
        itemView.layoutParams = lp
    }

    fun bind(item: BookCityEntity, title: String) {
        entity = item
        pageTitle = title
        val banners = item.banners
        if (banners == null || banners.isEmpty()) {
            setVisibility(false, this)
        } else {
            setVisibility(true, this)
            val imageUrls = this.imageUrls
            imageUrls.clear()
            banners.forEach {
                // A banner without an image URL keeps an empty slot so positions match list indexes.
                imageUrls.add(it.image_url ?: "")
            }
            if (banners.any { it.image_url != null }) {
                banner.a(imageUrls)
                banner.b()
            }
        }
    }

    private var currentPosition = -1
    /**
     * Returns early when the entity, the list or the element is null. With a blank target, type
     * selects the action: 1 opens book detail, 2 the book list, 3 a web page from short_url if
     * present, 4 the reader, and any other type nothing. For types 1 and 4, the route written into
     * ntuModel goes into the CLICK record and stays on that item afterwards. A click event is
     * reported in every case that passes the lookup.
     */
    override fun a(position: Int) {
        val banners = entity?.banners?.get(position) ?: return
        val target = banners.target
        if (target.isNullOrBlank()) {
            when (banners.type) {
                1 -> {
                    banners.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, banners.book_id.toLong(), banners.ntuModel)
                    ActivityLauncher.startBookDetail(context, BookDetailEntrance(bookId = banners.book_id.toLong(), bookName = banners.book_name
                            ?: ""
                            , ntuModel = banners.ntuModel))
                }
                2 -> {
                    ActivityLauncher.startBookList(context, BookListEntrance(bookListId = banners.book_list_id, bookId = banners.book_id.toLong()))
                }
                3 -> {
                    val url = banners.short_url
                    if (url != null) {
                        ActivityLauncher.startBannerWeb(context, BannerWebEntrance(url))
                    }
                }
                4 -> {
                    banners.ntuModel.route = NtuRoute.READER.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, banners.book_id.toLong(), banners.ntuModel)
                    ActivityLauncher.startReader(context, BookReadEntrance(bookId = banners.book_id.toLong(), ntuModel = banners.ntuModel))
                }
            }
        } else {
            // With a target set, type 1 still records a detail CLICK, and every type then goes to
            // WebViewActionRouter instead of the type switch.
            if (banners.type == 1) {
                banners.ntuModel.route = NtuRoute.DETAIL.value
                ReadingRecorder.recordReadAction(NtuAction.CLICK, banners.book_id.toLong(), banners.ntuModel)
            }
            WebViewActionRouter.handleAction(context, banners.target ?: "", null)
        }
        EventReporter.reportValue(resolveBannerPath(pageTitle), "key_banner", "click_$position")
    }

    /**
     * Used for both show and click events. Titles other than the four listed, including the empty
     * default before bind, map to path_banner_first.
     */
    private fun resolveBannerPath(title: String): String {
        return when (title) {
            "精选" -> {
                "path_ops_section_banner"
            }
            "推荐" -> {
                "path_ops_recommendation_banner"
            }
            "男生" -> {
                "path_ops_male_banner_first"
            }
            "女生" -> {
                "path_ops_female_banner_first"
            }
            else -> "path_banner_first"
        }
    }


}
