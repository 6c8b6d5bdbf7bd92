/*
 * Renders a book-store section with a title, a change link and up to two hot-tag cards, each with
 * a background image, a tag name and up to two book covers. The host calls bind with a
 * BookCityEntity. bind fills the cards from its tags, reports a show event for each visible tag,
 * and keeps tags, channelId and position for onClick. Tapping a card reports a click and opens the
 * store category for that tag and channel, while tapping the change link passes the bound position
 * to the callback set through setOnClickHotTagChange. Child views are reached through
 * findCachedView, which stores findViewById results in viewCache.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.bean.H5BookStoreCategory
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.view.BookCoverView

/**
 * The view is its own click listener, and onClick tells the three clickable children apart by id.
 */
class BookStoreHotTagView constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * Channel passed to bind, used in event values and in the category launch.
     */
    private var channelId: Int = 0
    private var cityEntity: BookCityEntity? = null
    /**
     * Receives the bound position when the change link is tapped; while null, that tap does
     * nothing.
     */
    private var onClickHotTagChange: ((Int) -> Unit)? = null
    /**
     * Tags from the last bind whose entity had non-null tags; indexes 0 and 1 back the two cards.
     */
    private var tags: List<BookTag>? = null
    /**
     * Position from bind, handed back to onClickHotTagChange; stays -1 until bind runs.
     */
    private var position: Int = -1

    /**
     * Views shown or hidden together for the first card; being lazy, they are looked up on first
     * use in bind, after inflation.
     */
    private val idFirst by lazy {
        arrayListOf<View>(
            findCachedView(R.id.img_first_tag) as ImageView,
            findCachedView(R.id.imageViewFirst) as BookCoverView,
            findCachedView(R.id.imageViewSecond) as BookCoverView,
            findCachedView(R.id.tv_name_tag) as TextView
        )
    }
    /**
     * Same group for the second card, which is driven by the second tag.
     */
    private val idSecond by lazy {
        arrayListOf<View>(
            findCachedView(R.id.img_second_tag) as ImageView,
            findCachedView(R.id.imageViewSecFirst) as BookCoverView,
            findCachedView(R.id.imageViewSecSecond) as BookCoverView,
            findCachedView(R.id.tv_name_tag_second) as TextView
        )
    }

    /**
     * Inflating into this view must come before the lookups, since findCachedView searches this
     * view's children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_hot_tag_view, this)
        (findCachedView(R.id.change_hot_tag) as TextView).setOnClickListener(this)
        (findCachedView(R.id.img_first_tag) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.img_second_tag) as ImageView).setOnClickListener(this)
    }

    fun bind(bean:BookCityEntity, position: Int, channelId: Int, hideBottomSpace: Boolean) {
        this.channelId = channelId
        this.position = position
        (findCachedView(R.id.tv_title_hot) as TextView).text = bean.title
        (findCachedView(R.id.change_hot_tag) as TextView).text = bean.subtitle
        cityEntity = bean
        // Both branches set visibility, so the result never depends on an earlier bind.
        if (hideBottomSpace) {
            findCachedView(R.id.view_bottom_space)!!.visibility = View.GONE
        } else {
            findCachedView(R.id.view_bottom_space)!!.visibility = View.VISIBLE
        }
        // When tags is null, the cards and the stored tags are left as they were.
        bean.tags?.let { bookTags ->
            tags = bookTags
            // gender 0 selects one pair of backgrounds and name colours, and any other value
            // selects the other pair. Each background is centre-cropped, then given rounded
            // corners of 8dp converted to pixels.
            if (bean.gender == 0) {
                (findCachedView(R.id.tv_name_tag) as TextView).setTextColor(Color.parseColor("#2D97FE"))
                (findCachedView(R.id.tv_name_tag_second) as TextView).setTextColor(Color.parseColor("#52B147"))
                ImageLoader.with(context)
                    .load(R.drawable.tag)
                    .transform(
                        CenterCrop(),
                        RoundCornerTransform(DensityUtils.dp2px(8f))
                    )
                    .into((findCachedView(R.id.img_first_tag) as ImageView))
                ImageLoader.with(context)
                    .load(R.drawable.man_bg_second)
                    .transform(
                        CenterCrop(),
                        RoundCornerTransform(DensityUtils.dp2px(8f))
                    )
                    .into((findCachedView(R.id.img_second_tag) as ImageView))
            } else {
                (findCachedView(R.id.tv_name_tag) as TextView).setTextColor(Color.parseColor("#FF4050"))
                (findCachedView(R.id.tv_name_tag_second) as TextView).setTextColor(Color.parseColor("#FF3901"))
                ImageLoader.with(context)
                    .load(R.drawable.women_bg_first)
                    .transform(
                        CenterCrop(),
                        RoundCornerTransform(DensityUtils.dp2px(8f))
                    )
                    .into((findCachedView(R.id.img_first_tag) as ImageView))
                ImageLoader.with(context)
                    .load(R.drawable.women_bg_second)
                    .transform(
                        CenterCrop(),
                        RoundCornerTransform(DensityUtils.dp2px(8f))
                    )
                    .into((findCachedView(R.id.img_second_tag) as ImageView))
            }
            // Both groups are hidden first, then reopened by tag count: 0 tags leaves both gone, 1
            // tag shows only the first card, and 2 or more show both. Showing a group also resets
            // covers that an earlier bind made INVISIBLE.
            setViewsVisible(idFirst, false)
            setViewsVisible(idSecond, false)
            if (bookTags.isNotEmpty()) {
                setViewsVisible(idFirst, true)
                // The event value joins channel and tag id, so channel 3 and tag 12 give
                // show_3_12.
                val tag = bookTags[0]
                (findCachedView(R.id.tv_name_tag) as TextView).text = tag.name
                //上报标签展示
                EventReporter.reportValue("path_book_city", "key_hot_tag_show", "show_${channelId}_${tag.id}")
                // Cover count picks the slots: one cover fills the first slot and hides the
                // second, two or three covers fill both slots (any third is not shown), and any
                // other count hides both. With null covers, the slots keep whatever an earlier
                // bind loaded.
                tag.covers?.let { covers ->
                    when (covers.size) {
                        1 -> {
                            (findCachedView(R.id.imageViewFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecond) as BookCoverView).visibility = View.INVISIBLE
                        }
                        2 -> {
                            (findCachedView(R.id.imageViewFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecond) as BookCoverView).loadCover(covers[1])
                        }
                        3 -> {
                            (findCachedView(R.id.imageViewFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecond) as BookCoverView).loadCover(covers[1])
                        }
                        else -> {
                            (findCachedView(R.id.imageViewFirst) as BookCoverView).visibility = View.INVISIBLE
                            (findCachedView(R.id.imageViewSecond) as BookCoverView).visibility = View.INVISIBLE
                        }
                    }
                }
            }
            // Mirrors the first card, using the second tag and its own cover slots.
            if (bookTags.size > 1) {
                setViewsVisible(idSecond, true)
                val tag = bookTags[1]
                //上报标签展示
                EventReporter.reportValue("path_book_city", "key_hot_tag_show", "show_${channelId}_${tag.id}")
                (findCachedView(R.id.tv_name_tag_second) as TextView).text = tag.name
                tag.covers?.let { covers ->
                    when (covers.size) {
                        1 -> {
                            (findCachedView(R.id.imageViewSecFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecSecond) as BookCoverView).visibility = View.INVISIBLE
                        }
                        2 -> {
                            (findCachedView(R.id.imageViewSecFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecSecond) as BookCoverView).loadCover(covers[1])
                        }
                        3 -> {
                            (findCachedView(R.id.imageViewSecFirst) as BookCoverView).loadCover(covers[0])
                            (findCachedView(R.id.imageViewSecSecond) as BookCoverView).loadCover(covers[1])
                        }
                        else -> {
                            (findCachedView(R.id.imageViewSecFirst) as BookCoverView).visibility = View.INVISIBLE
                            (findCachedView(R.id.imageViewSecSecond) as BookCoverView).visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * A null view or an unknown id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.change_hot_tag -> {
                // Passes -1 if tapped before bind.
                onClickHotTagChange?.invoke(position)
            }
            // Reports under key_hot_tag_click with the same show_ channel and tag value as the
            // show event. It then builds an H5BookStoreCategory with the tag id and channel and
            // hands it to ActivityLauncher.
            R.id.img_first_tag -> {
                tags?.let { tags ->
                    if (tags.isNotEmpty()) {
                        val tag = tags[0]
                        //上报热门标签点击
                        EventReporter.reportValue("path_book_city", "key_hot_tag_click", "show_${channelId}_${tag.id}")
                        val h5BookStoreCategory = H5BookStoreCategory()
                        h5BookStoreCategory.tagId = tag.id
                        h5BookStoreCategory.channelId = channelId
                        ActivityLauncher.startStoreCategory(context, h5BookStoreCategory)
                    }
                }
            }
            // Same flow as the first card, applied to the tag at index 1.
            R.id.img_second_tag -> {
                tags?.let { tags ->
                    if (tags.isNotEmpty()) {
                        val tag = tags[1]
                        //上报热门标签点击
                        EventReporter.reportValue("path_book_city", "key_hot_tag_click", "show_${channelId}_${tag.id}")
                        val h5BookStoreCategory = H5BookStoreCategory()
                        h5BookStoreCategory.tagId = tag.id
                        h5BookStoreCategory.channelId = channelId
                        ActivityLauncher.startStoreCategory(context, h5BookStoreCategory)
                    }
                }
            }
        }
    }

    /**
     * Passing null clears the callback.
     */
    fun setOnClickHotTagChange(listener: ((Int) -> Unit)?) {
        onClickHotTagChange = listener
    }

    /**
     * Hidden views use GONE, so they take no layout space.
     */
    private fun setViewsVisible(views: List<View>, visible: Boolean) {
        for (view in views) {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Creates the map on first call, then returns the stored view or looks it up and stores it. A
     * null lookup result is stored too, but because get then returns null, the id is searched
     * again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

    /**
     * Declared after init, so this initializer runs after the init block and resets to null the
     * map filled there; the next findCachedView call builds a new one.
     */
    private var viewCache: HashMap<Int, View?>? = null
}
