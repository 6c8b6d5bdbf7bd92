/*
 * Shows a bottom sheet that lists one series' episodes in tabs of up to 50 entries, with a
 * ViewPager2 whose pages come from PlaylistsTabPagerAdapter and a tab strip kept in step through
 * pageChangeCallback. show() sets the series, the active episode and the listener before the
 * fragment is shown. onViewCreated then runs setupTabs, which builds pages and the starting
 * position, and after it setupPager, which needs both. Picking an episode in a page calls back
 * into onEpisodeSelected, which refuses it, ignores it, or dismisses the dialog and forwards the
 * id. updateSelection moves the highlight while the dialog stays open.
 */
package com.daltedex.literaturemodule.shorts.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.CustomCommonNavigator
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.shorts.adaper.PlaylistsTabPagerAdapter
import com.daltedex.literaturemodule.shorts.listener.ShortsPageListener
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.shorts.view.PlaylistsTabIndicator
import com.daltedex.literaturemodule.shorts.view.PlaylistsTabTitle
import com.daltedex.literaturemodule.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_shorts_playlists.*
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class ShortsPlaylistsDialog : BaseDialogFragment(), ShortsPageListener {
    /**
     * Series and listener are set only by show(). They are plain fields, so they are null when the
     * system recreates the fragment.
     */
    private var shorts: Shorts? = null
    private var activeEpisode = 0
    private var clickListener: ShortsPageListener? = null

    private var pagerAdapter: PlaylistsTabPagerAdapter? = null

    /**
     * -1 means no episode is locked. setupTabs sets the real value.
     */
    private var firstEpisodeId = -1
    /**
     * Holds the tab index and the position inside that tab of the highlighted episode. currentPage
     * starts as a copy of the tab index and then follows the pager.
     */
    private var currentSelection = 0 to 0
    private var currentPage = -1
    private var currentIndex = -1

    private fun setupTabs() {
        val episodes = shorts?.episodes ?: arrayListOf()
        // firstEpisodeId stays -1 when every episode can be played; otherwise it is the id of the
        // first episode that cannot be played, and later episodes are refused in onEpisodeSelected.
        episodes.firstOrNull { !ShortsHelper.canPlayEpisode(it) }?.let { firstEpisodeId = it.episodeId }
        var from = 0
        val maxCount = 50
        val total = episodes.size
        // split the episodes into tabs of at most 50 entries
        while (from <= total - 1) {
            // For 120 episodes this gives tabs of 50, 50 and 20 entries. For an empty list the
            // loop never runs and pages stays empty.
            val count = minOf(maxCount, total - from)
            pages.add(episodes.subList(from, from + count))
            from += count
        }
        // The ghost reuses the last real id, so the tab title still ends on that id. The last tab
        // is replaced by a mutable copy because pages stores List values, which cannot be added
        // to.
        if (shorts?.finishedStatus != 1 && episodes.isNotEmpty()) {
            // trailing entry shown while the series is still being updated
            val ghost = Episodes().apply { episodeId = episodes.last().episodeId; isUpdating = true }
            val last = pages.last().toMutableList()
            last.add(ghost)
            pages.removeLast()
            pages.add(last)
        }

        // This must run after pages is built, because findPlayingPosition walks it.
        currentSelection = findPlayingPosition(activeEpisode)
        currentPage = currentSelection.first
        currentIndex = currentSelection.second

        val indicator = CustomCommonNavigator(requireContext())
        indicator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int = pages.size

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val list = pages[index]
                // The title shows the first and last episode id of the tab. For a tab extended by
                // the ghost, the last id is the same as the last real one.
                val title = String.format(getString(R.string.joy_shorts_006), list.first().episodeId, list.last().episodeId)
                val margin = DimenUtils.dpToPx(12f)
                return PlaylistsTabTitle(context).apply {
                    setText(title)
                    setPadding(margin, 0, margin, 0)
                    setOnClickListener { selectPage(index) }
                }
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return PlaylistsTabIndicator(context)
            }
        }
        shorts_playlists_tab.navigator = indicator
        shorts_playlists_viewpager.registerOnPageChangeCallback(pageChangeCallback)
    }

    private fun setupPager() {
        pagerAdapter = PlaylistsTabPagerAdapter(this, pages, currentPage to currentIndex, this)
        shorts_playlists_viewpager.apply {
            // Keeps the pages of every tab alive. For 3 tabs the limit is 2. For a single tab it
            // is raised to 1, because ViewPager2 rejects 0.
            offscreenPageLimit = (pages.size - 1).coerceAtLeast(1)
            adapter = pagerAdapter
        }
        // Jumps without animation to the tab that holds the highlighted episode.
        selectPage(currentPage, false)
    }

    /**
     * Returns the first tab whose last id is not below active, paired with the index of its first
     * entry flagged isPlaying, or 0 if none is flagged. If every tab ends below active, it returns
     * 0 to 0. Only the tab depends on active; the index comes from the flags. For example, tabs
     * ending at 50 and 100 with active 73 give tab 1, and the index of whichever entry there is
     * playing.
     */
    private fun findPlayingPosition(active: Int): Pair<Int, Int> {
        for ((i, list) in pages.withIndex()) {
            if (list.last().episodeId < active) {
                continue
            }
            for ((j, item) in list.withIndex()) {
                if (item.isPlaying) {
                    return i to j
                }
            }
            return i to 0
        }
        return 0 to 0
    }

    override fun getLayoutId() = R.layout.dialog_shorts_playlists

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            // layout hide navigation | hide navigation | immersive sticky
            decorView.systemUiVisibility = 4610
            decorView.setOnSystemUiVisibilityChangeListener(
                FullscreenUiListener(
                    this
                )
            )
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.5f
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out_200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested before the content is created, since Window.requestFeature must come before
        // content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A dialog restored by the system has no series and no listener, so it is closed.
        if (shorts == null || clickListener == null) {
            dismissAllowingStateLoss()
            return
        }

        shorts?.loadTitle(shorts_playlists_title)
        shorts?.loadUpdated(shorts_playlists_episodes)

        shorts_playlists_close.setOnClickListener { dismissAllowingStateLoss() }

        setupTabs()
        setupPager()
    }

    /**
     * currentPage is set here as well as in onPageSelected, so it already holds the target before
     * the pager reports the change.
     */
    private fun selectPage(pageIndex: Int, smoothScroll: Boolean = true) {
        currentPage = pageIndex
        shorts_playlists_viewpager.setCurrentItem(pageIndex, smoothScroll)
    }

    private val pages = ArrayList<List<Episodes>>()

    /**
     * Forwards pager events to the tab strip so its indicator follows swipes, and records which
     * tab is shown.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            shorts_playlists_tab.onPageSelected(position)
            currentPage = position
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            shorts_playlists_tab.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageScrollStateChanged(state: Int) {
            shorts_playlists_tab.onPageScrollStateChanged(state)
        }
    }

    /**
     * Ids above the first unplayable one are refused with a toast; the unplayable one itself
     * passes. A repeat of the active episode is ignored unless isForceSelect is set, but only when
     * nothing is locked or the id is below the locked one. So with firstEpisodeId 10 and active
     * 10, picking 10 again still dismisses the dialog and forwards the id.
     */
    override fun onEpisodeSelected(episodeId: Int) {
        if (firstEpisodeId >= 0 && episodeId > firstEpisodeId) {
            ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_toast_014))
            return
        }
        if (activeEpisode == episodeId && !isForceSelect) {
            if (firstEpisodeId == -1 || firstEpisodeId >= 0 && episodeId < firstEpisodeId) {
                return
            }
        }

        // The dialog is dismissed first, and only then does the outer listener receive the chosen
        // id.
        setDismissResult(false)
        dismissAllowingStateLoss()
        clickListener?.onEpisodeSelected(episodeId)
    }

    /**
     * Both the old and the new positions are refreshed, so the previous entry loses the highlight
     * and the new one gains it. The tab comes from targetEpisodeId, but the index is read from the
     * isPlaying flags as they stand at the time of the call. This also writes the shared
     * isForceSelect.
     */
    fun updateSelection(targetEpisodeId: Int, forceSelect: Boolean) {
        val oldSelection = currentSelection
        val newSelection = findPlayingPosition(targetEpisodeId)
        activeEpisode = targetEpisodeId
        currentSelection = newSelection
        isForceSelect = forceSelect
        pagerAdapter?.getTabFragment(oldSelection.first)?.refreshItem(oldSelection.second)
        pagerAdapter?.getTabFragment(newSelection.first)?.refreshItem(newSelection.second)
    }

    /**
     * Reapplies the same flags every time the system changes them, so the system bars stay hidden
     * while the dialog is up.
     */
    private class FullscreenUiListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = 4610
        }
    }

    companion object {
        fun show(fm: FragmentManager, shorts: Shorts, activeEpisodeId: Int, forceSelect: Boolean, pageListener: ShortsPageListener): ShortsPlaylistsDialog? {
            // While a fragment tagged ShortsPlaylists is still registered, this returns null and
            // shows nothing.
            if (fm.findFragmentByTag("ShortsPlaylists") != null) {
                return null
            }
            return ShortsPlaylistsDialog().apply {
                this.shorts = shorts
                this.activeEpisode = activeEpisodeId
                isForceSelect = forceSelect
                this.clickListener = pageListener
            }.also { it.show(fm, "ShortsPlaylists") }
        }

        /**
         * This lives in the companion, so one value is shared by every instance and outlives a
         * dismissal. show(), updateSelection and setForceSelect write it, and onEpisodeSelected
         * reads it.
         */
        var isForceSelect: Boolean = false
            private set

        fun setForceSelect(forceSelect: Boolean) {
            isForceSelect = forceSelect
        }
    }
}
