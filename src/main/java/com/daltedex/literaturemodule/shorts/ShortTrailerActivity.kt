/*
 * Shows a list of short trailers with a loading state, an error page when nothing comes back, and
 * a feedback link. initViews shows loading and asks ShortTrailerManager for trailers, and
 * shortsCallback then either shows ErrorFragment in the error container or fills the adapter.
 * Tapping a trailer subscribes it through ShortFavoriteManager or opens its video. The activity
 * registers as a favorite listener in initData and unregisters in onDestroy, so a reported
 * subscription marks the matching row and, while the page is resumed, starts a
 * notification-permission request that onResume checks when the user comes back.
 */
package com.daltedex.literaturemodule.shorts

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.SmartTitleBar
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.adaper.ShortTrailerAdapter
import com.daltedex.literaturemodule.shorts.adaper.ShortsItemListener
import com.daltedex.literaturemodule.shorts.listener.IShortFavoriteListener
import com.daltedex.literaturemodule.shorts.dialog.ShortTrailerFeedbackDialog
import com.daltedex.literaturemodule.shorts.utils.ShortFavoriteManager
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils

class ShortTrailerActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener,
    IShortFavoriteListener {

    /**
     * Set from the "source" intent extra in onBundleReady, or empty if the extra is missing, and
     * sent with the page-show event in initData.
     */
    private var source = ""

    /**
     * Built once and reused, so every empty fetch puts the same instance in the container and
     * onPageResumed removes that instance.
     */
    private val errorFragment by lazy {
        ErrorFragment.Factory.newInstance(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_short_trailer
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    /**
     * Empty override: this page does nothing with the top-space view.
     */
    override fun setTopSpaceWithCutout(top_space: View?) {
    }

    /**
     * Lazy, so trailerListener (declared below) is already initialized when the adapter is first
     * built; an eager initializer here would read it before its initializer runs.
     */
    private val adapter: ShortTrailerAdapter by lazy { ShortTrailerAdapter(trailerListener) }

    private val trailerListener = object : ShortsItemListener {
        override fun onShortsClick(shorts: Shorts) {
            // The row is not changed here; onShortSubscribed marks it if the manager reports the
            // subscription back to this listener.
            ShortFavoriteManager.subscribeShort(shorts)
            EventReporter.reportPath(
                "short_trailer_subscribe",
                mapOf("video_id" to shorts.shortsId, "source" to "page")
            )
        }

        override fun onShortsAction(shorts: Shorts, type: String) {
            EventReporter.reportPath(
                "short_trailer_play",
                mapOf("video_id" to shorts.shortsId, "type" to type)
            )
            ActivityLauncher.openShortsVideo(this@ShortTrailerActivity, shorts.shortsId, "trailer")
        }

    }

    /**
     * Also receives null when the fetch fails, so a network error and an empty list both lead to
     * the error page.
     */
    private val shortsCallback: ((List<Shorts>?) -> Unit) = { trailers ->
        dismissLoading()
        if (trailers.isNullOrEmpty()) {
            findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
            FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        } else {
            findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE
            setTrailers(trailers)
        }
    }

    private fun setTrailers(list: List<Shorts>) {
        adapter.setNewData(list)
    }

    override fun initViews() {
        // shortsCallback dismisses this loading state on both success and error.
        showLoading()
        ShortTrailerManager.fetchShortTrailers(shortsCallback)
    }

    override fun initData() {
        StatusBarUtil.setTranslucent(this, 0, null)
        findViewById<SmartTitleBar>(R.id.smartTitleBar).initTitleBar(this)
        findViewById<SmartTitleBar>(R.id.smartTitleBar).setScrollChange(findViewById<NestedScrollView>(R.id.scrollView))
        findViewById<ManropeBoldTextView>(R.id.tv_feedback)?.apply {
            // OR-ing the flag adds the underline and keeps the paint flags already set.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Taps go to onClick, which drops a second tap within 1000 ms.
            setOnClickListener(this@ShortTrailerActivity)
        }
        findViewById<RecyclerView>(R.id.rv_trailers)?.adapter = adapter
        findViewById<RecyclerView>(R.id.rv_trailers)?.layoutManager = LinearLayoutManager(this)
        // The list gets a LinearLayoutManager and a fixed size here, before any data arrives from
        // the fetch.
        findViewById<RecyclerView>(R.id.rv_trailers)?.setHasFixedSize(true)
        // Keyed by the simple class name; onDestroy removes it with the same key.
        ShortFavoriteManager.addListener(javaClass.simpleName, this)
        EventReporter.reportValue("short_trailer_page_show", "source", source)

    }

    override fun onShortSubscribed(videoId: Long) {
        // Every row whose id matches is marked subscribed, and index ends at the last match. For
        // example, with ids [5, 7, 5] and videoId 5, rows 0 and 2 get status 1 and index becomes
        // 2.
        var index = -1
        adapter.data.forEachIndexed { i, shorts ->
            if (videoId == shorts.shortsId) {
                shorts.subscribedStatus = 1
                index = i
            }
        }
        if (index >= 0) {
            adapter.notifyItemChanged(index)
            // The permission prompt appears only while this page is in front, not for
            // subscriptions reported while another screen is showing.
            if (isResumed) {
                ShortTrailerManager.requestNotiPermission(this)
            }
        }
    }

    override fun onClick(v: View?) {
        if (DoubleClickChecker.isDoubleClick(1000L, v)) return
        when (v?.id) {
            R.id.stbBack -> finish()
            R.id.tv_feedback -> {
                EventReporter.recordUsage("short_trailer_feedback")
                ShortTrailerFeedbackDialog.Launcher.showDialog(supportFragmentManager)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ShortFavoriteManager.removeListener(javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        // Finishes a prompt started by requestNotiPermission: it toasts if notifications are now
        // on, and does nothing if no prompt is pending.
        ShortTrailerManager.handleNotiPermissionResult(this)
    }

    override fun onPageResumed() {
        // Clears the error page before reloading; the new fetch either fills the list or puts the
        // fragment back.
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        initViews()
    }

    override fun onBundleReady(bundle: Bundle?) {
        super.onBundleReady(bundle)
        source = intent.getStringExtra("source") ?: ""
    }

}
