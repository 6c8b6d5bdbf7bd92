/*
 * Shows a finish page over a shorts player: a blurred and a rounded cover, the title and update
 * status, one action button and an optional list of recommended books. Call bind first to supply
 * the player's title and playlists views, the tracker and the listener. showShorts then fills the
 * page, swaps the title for the playlists view and reports "show", and restorePlayer undoes that
 * swap. showShorts, setFinishHeight and bindRecommend each change one input to updateHeight, which
 * re-centres the body through padding. The load-state fields stop duplicate image and
 * recommendation requests.
 */
package com.daltedex.literaturemodule.shorts.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.shorts.adaper.ShortsFinishRcdBookAdapter
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp
import com.daltedex.literaturemodule.shorts.listener.ShortsFinishListener
import com.daltedex.literaturemodule.shorts.utils.ShortsPlayTracker
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.utils.transform.BlurTransformation
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout

import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil

class ShortsPlayerFinishView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener {

    // Image load states: 0 = idle/failed, 1 = loading, 2 = loaded
    private var blurLoadState = 0
    private var coverLoadState = 0
    // Recommendation states: 0 = not requested, 1 = requested, 2 = received
    private var recommendLoadState = 0
    /**
     * Player view that is hidden while this page shows and made visible again by restorePlayer.
     */
    private var titleView: View? = null
    private var playlistsView: View? = null
    /**
     * Read by showShorts, where it takes priority over finished status when choosing the action.
     */
    private var isLockedMode: Boolean = false
    private var usageTracker: ShortsPlayTracker? = null
    private var finishListener: ShortsFinishListener? = null
    /**
     * The adapter is created on first access through mAdapter.
     */
    private val adapterLazy: Lazy<ShortsFinishRcdBookAdapter> = lazy {
        ShortsFinishRcdBookAdapter()
    }

    private val mAdapter: ShortsFinishRcdBookAdapter by adapterLazy

   /**
    * Registers this view as the click listener for both the "more" text and the action frame;
    * onClick tells them apart by identity.
    */
   init {
       inflate(context, R.layout.shorts_player_finish_view, this)
       findViewById<ManropeRegularTextView>(R.id.shorts_cover_finish_more).setOnClickListener(this)
       findViewById<FrameLayout>(R.id.shorts_cover_finish_action).setOnClickListener(this)
   }

    /**
     * Rounded 6dp cover; a failure sets coverLoadState back to 0 so a later loadCovers retries,
     * and success sets 2 so it never reloads; returning false lets Glide update the target itself.
     */
    private fun loadCover(coverUrl: String) {
        ImageLoader.with(context)
            .load(coverUrl)
            .placeholder(R.drawable.bg_head_pic)
            .transform(RoundCornerTransform(DimenUtils.dpToPx(6)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    coverLoadState = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    coverLoadState = 2
                    return false
                }

            })
            .into(findViewById<AppCompatImageView>(R.id.shorts_cover_finish_image))
    }

    /**
     * setCompoundDrawables draws with the bounds already on the drawable, so bounds are set here
     * to its minimum size; without them the icon has zero size.
     */
    private fun getTintedDrawable(color: Int, drawableRes: Int): Drawable? {
        return DrawableUtil.tint(ResUtils.getDrawableFromContext(context, drawableRes), color)?.apply {
            this.setBounds(0, 0, minimumWidth, minimumHeight)
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            // Every click reports an end-page label to the tracker before calling the listener.
            findViewById<ManropeRegularTextView>(R.id.shorts_cover_finish_more) -> {
                usageTracker?.reportEndPage("discover")
                finishListener?.onDiscoverClick()
            }

            findViewById<FrameLayout>(R.id.shorts_cover_finish_action) -> {
                // actionType is set by showShorts: 1 notify, 2 subscribe, and 0 (finished, not
                // locked) falls to discover.
                when (actionType) {

                    1 -> {
                        usageTracker?.reportEndPage("notify")
                        finishListener?.onNotifyClick()
                    }

                    2 -> {
                        usageTracker?.reportEndPage("icon")
                        finishListener?.onSubscribeClick()
                    }

                    else -> {
                        usageTracker?.reportEndPage("discover")
                        finishListener?.onDiscoverClick()
                    }
                }
            }
        }
    }

    /**
     * The tracker and listener are used through safe calls, so if bind was never called, reports
     * and callbacks are skipped without error.
     */
    fun bind(titleView: View, playlistsView: View, lockedMode: Boolean, usage: ShortsPlayTracker, listener: ShortsFinishListener) {
        this.titleView = titleView
        this.playlistsView = playlistsView
        isLockedMode = lockedMode
        this.usageTracker = usage
        this.finishListener = listener
    }

    fun showShorts(shorts: Shorts) {
        // Body height example: starts at 250dp, an ongoing series adds 16dp for the next-episode
        // line, and the non-locked ongoing case adds 42dp for the "more" link, giving 308dp;
        // locked ongoing gives 266dp and finished gives 250dp.
        var bodyHeight = DimenUtils.dpToPx(250f)
        loadCovers(shorts.shortsCover)
        shorts.loadTitle(findViewById<ManropeMediumTextView>(R.id.shorts_cover_finish_title))
        shorts.loadUpdated(findViewById<DDinProMediumTextView>(R.id.shorts_cover_finish_status))

        if (shorts.finishedStatus == 1) {
            findViewById<ManropeMediumTextView>(R.id.shorts_cover_finish_next_ep).visibility = View.GONE
            findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_next).setText(R.string.joy_shorts_008)
        } else {
            bodyHeight += DimenUtils.dpToPx(16f)
            findViewById<ManropeMediumTextView>(R.id.shorts_cover_finish_next_ep).visibility = View.VISIBLE
            // The next episode shown is episodeNumber + 1.
            findViewById<ManropeMediumTextView>(R.id.shorts_cover_finish_next_ep).setText(ResUtils.formatString(R.string.joy_shorts_042, shorts.episodeNumber + 1))
            findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_next).setText(R.string.joy_shorts_009)
        }

        // Read once per call and used both for the button state and for the tracker.
        val notificationEnabled = NotificationPermission.isNotificationEnabled(context)
        var actionText: String
        val actionTv = findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_action_tv)
        if (isLockedMode) {
            actionType = 2
            findViewById<ManropeRegularTextView>(R.id.shorts_cover_finish_more).visibility = View.GONE
            // Already subscribed: the button is disabled at half opacity with a tinted leading
            // icon; otherwise it is enabled with no icon.
            if (shorts.subscribedStatus == 1) {
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).isEnabled = false
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).alpha = 0.5f
                getTintedDrawable(Color.parseColor("#543004"), R.drawable.shorts_finish_subscribed)?.apply {
                    findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_action_tv).setCompoundDrawables(this, null, null, null)
                }
                actionText = ResUtils.getString2(R.string.joy_shorts_028)
            } else {
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).isEnabled = true
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).alpha = 1f
                findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_action_tv).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                actionText = ResUtils.getString2(R.string.joy_shorts_036)
            }
        } else if (shorts.finishedStatus == 1) {
            actionType = 0
            findViewById<ManropeRegularTextView>(R.id.shorts_cover_finish_more).visibility = View.GONE
            findViewById<FrameLayout>(R.id.shorts_cover_finish_action).isEnabled = true
            findViewById<FrameLayout>(R.id.shorts_cover_finish_action).alpha = 1f
            findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_action_tv).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shorts_finish_arrow, 0)
            actionText = ResUtils.getString2(R.string.joy_shorts_010)
        } else {
            // Ongoing series: the action asks for notifications and is disabled at half opacity
            // when they are already enabled.
            actionType = 1
            bodyHeight += DimenUtils.dpToPx(42f)
            findViewById<ManropeRegularTextView>(R.id.shorts_cover_finish_more).visibility = View.VISIBLE
            findViewById<ManropeBoldTextView>(R.id.shorts_cover_finish_action_tv).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if (notificationEnabled) {
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).isEnabled = false
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).alpha = 0.5f
                actionText = ResUtils.getString2(R.string.joy_ongoing_009)
            } else {
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).isEnabled = true
                findViewById<FrameLayout>(R.id.shorts_cover_finish_action).alpha = 1f
                actionText = ResUtils.getString2(R.string.joy_ongoing_003)
            }
        }

        actionTv.setText(actionText)
        // Stored before updateHeight so the padding uses this page's body height.
        contentHeight = bodyHeight
        updateHeight()
        usageTracker?.setShortsStatus(shorts, notificationEnabled)
        // The title is hidden and the playlists button is shown, which restorePlayer reverses.
        titleView?.visibility = View.GONE
        playlistsView?.visibility = View.VISIBLE
        visibility = View.VISIBLE
        // The listener hears that this page is shown, and restorePlayer reports it hidden again.
        finishListener?.onHiddenChanged(false)
        usageTracker?.reportEndPage("show")
    }

    private var actionType = 0
    /**
     * Same 250dp base that showShorts starts from.
     */
    private var contentHeight = DimenUtils.dpToPx(250f)
    /**
     * Zero until setFinishHeight; updateHeight does nothing while it is not positive.
     */
    private var screenHeight = 0
    private var scrollTopMargin = 0

    fun setFinishHeight(height:Int) {
        screenHeight = height
       updateHeight()
    }

    fun setTopPadding(padding: Int) {
        // Negative values become 0; the margin is also subtracted from the top padding, which only
        // changes on the next updateHeight call.
        scrollTopMargin = padding.coerceAtLeast(0)
        val scrollView = findViewById<ConsecutiveScrollerLayout>(R.id.shorts_cover_finish_scroll)
        val lp = (scrollView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = scrollTopMargin
        }
        scrollView.layoutParams = lp
    }

    // Splits the space left beside the body and the recommendation list into top and bottom padding
    private fun updateHeight() {
        if (screenHeight <= 0) {
            return
        }
        // Reserved space: 50dp with no recommendations, 181+20=201dp for one, 181+60=241dp for
        // more.
        val reserved = if (recommendCount == 0) {
            DimenUtils.dpToPx(50f)
        } else {
            DimenUtils.dpToPx(181f) + DimenUtils.dpToPx(if (recommendCount == 1) 20f else 60f)
        }
        // Example in pixels: screen 1800, content 800, reserved 600 give gap 200; with top margin
        // 50 the top padding is 150, and the bottom is 200 with recommendations or 0 without; a
        // negative gap clamps both to 0.
        val gap = (screenHeight - contentHeight - reserved) / 2f
        val bodyTop = (gap - scrollTopMargin).coerceAtLeast(0f).toInt()
        val bodyBottom = if (recommendCount > 0) gap.coerceAtLeast(0f).toInt() else 0
        val bodyView = findViewById<ConstraintLayout>(R.id.shorts_cover_finish_body)
        bodyView.setPadding(0, bodyTop, 0, bodyBottom)
    }
    private fun loadCovers(shortsCover: String?) {
        // A blank or null cover loads nothing and leaves both states unchanged.
        if (shortsCover.isNullOrBlank()) {
            return
        }
        try {
            // The state is set to 1 before starting, so calls made while a load is running start
            // no second request.
            if (blurLoadState == 0) {
                blurLoadState = 1
                loadBlurCover(shortsCover)
            }
            if (coverLoadState == 0) {
                coverLoadState = 1
                loadCover(shortsCover)
            }
        } catch (e: OutOfMemoryError) {
            // Covers are decorative; ignore load failures
        } catch (e: Exception) {
            // Covers are decorative; ignore load failures
        }
    }

    /**
     * Null resets the state to 0 so markRecommendRequested allows a retry; any non-null response
     * counts as received, and an empty list leaves the header and list hidden and the count
     * unchanged.
     */
    fun bindRecommend(recommend: ShortsRcdBooksResp?) {
        if (recommend == null) {
            recommendLoadState = 0
            return
        }
        recommendLoadState = 2
        if (recommend.books.isNullOrEmpty()) {
            return
        }
        findViewById<ManropeExtraBoldTextView>(R.id.shorts_cover_finish_rcd)
            .visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.shorts_cover_finish_books)
            .visibility = View.VISIBLE
        // Safe after the isNullOrEmpty check above.
        recommendCount = recommend.books!!.size
        // The tracker gets the count and a second "show" report once the list becomes visible.
        usageTracker?.setRecommend(recommendCount)
        usageTracker?.reportEndPage("show")
        // The list now reserves space, so the padding is recomputed.
        updateHeight()
        findViewById<RecyclerView>(R.id.shorts_cover_finish_books).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }
        mAdapter.listener = usageTracker
        mAdapter.setNewData(recommend.books)
    }


    /**
     * Zero until a non-empty recommendation list arrives; drives the reserved space and bottom
     * padding.
     */
    private var recommendCount = 0


    fun markBookAdded(bookId: Long, showToast: Boolean) {
        var index = -1
        // Every matching book is marked shelfed, but index keeps only the last match, so only that
        // row is refreshed.
        mAdapter.data.forEachIndexed { i, book ->
            if (bookId == book.bookId) {
                book.shelfed = true
                index = i
            }
        }
        if (index >= 0) {
            mAdapter.notifyItemChanged(index)
            // The toast appears only when a matching book was found and the caller asks for it.
            if (showToast) {
                CustomToastUtils.showIconToast(context, ResUtils.getString2(R.string.joy_store_009), R.drawable.ic_added_to_lib)
            }
        }
    }

    /**
     * Retries the cover loads without redoing showShorts; covers already loaded (state 2) or still
     * loading (state 1) are skipped.
     */
    fun loadShortsCover(shorts: Shorts) {
        loadCovers(shorts.shortsCover)
    }


    /**
     * Reverses the visibility changes made by showShorts and reports the page as hidden.
     */
    fun restorePlayer() {
        titleView?.visibility = View.VISIBLE
        playlistsView?.visibility = View.GONE
        visibility = View.GONE
        finishListener?.onHiddenChanged(true)
    }

    /**
     * Returns true only on the first call from state 0, which the caller takes as leave to
     * request; later calls return false until bindRecommend(null) resets it.
     */
    fun markRecommendRequested(): Boolean {
        return if (recommendLoadState == 0) {
            recommendLoadState = 1
            true
        } else {
            false
        }
    }

    fun isShowing() = visibility == View.VISIBLE

    /**
     * Blurred background cover; its listener updates blurLoadState the same way loadCover updates
     * coverLoadState, so each image retries separately.
     */
    private fun loadBlurCover(coverUrl: String) {
        ImageLoader.with(context)
            .load(coverUrl)
            .placeholder(R.drawable.bg_head_pic)
            .apply(RequestOptions.bitmapTransform(BlurTransformation(50, 4)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    blurLoadState = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    blurLoadState = 2
                    return false
                }
            })
            .into(findViewById<AppCompatImageView>(R.id.shorts_cover_finish_blur))
    }
}
