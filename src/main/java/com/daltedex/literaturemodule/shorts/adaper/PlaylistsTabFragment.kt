/*
 * Shows a five-column grid of episode cells and reports taps on playable cells to a
 * ShortsPageListener by episode id. Factory.newInstance stores the episodes, selected index and
 * listener on the instance. initViews builds the adapter over that same list, so a click position
 * indexes straight into episodes. When the selection is past the first row, a one-shot
 * global-layout callback scrolls the grid down to that row after layout.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.listener.ShortsPageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import app.util.dimen.DimenUtils
import kotlinx.android.synthetic.main.fragment_playlists_tab.*

/**
 * Playlists页
 */
class PlaylistsTabFragment : BaseMvpFragment<MvpBinder>(), MvpContract, ViewTreeObserver.OnGlobalLayoutListener {

    override fun getPresenterClass() = ModelBoundPresenter::class.java

    override fun getLayoutRes() = R.layout.fragment_playlists_tab

    private var episodes: List<Episodes> = emptyList()
    private var listener: ShortsPageListener? = null
    private var adapter: PlaylistsItemAdapter? = null
    // -1 means no selection, and only values of 5 or more trigger the auto-scroll.
    private var selectedIndex: Int = -1

    override fun initData() {
        // Rows hold five cells, so indexes 0 to 4 are already in view on the first row and need no
        // scroll.
        if (selectedIndex >= 5) {
            shorts_playlists_recyclerview
                ?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }
    }

    override fun initViews() {
        adapter = PlaylistsItemAdapter(episodes)
        adapter?.setOnItemClickListener { adapter, view, position ->
            if (DoubleClickChecker.isDoubleClick(1000L, view)) {
                return@setOnItemClickListener
            }
            // Cells still marked as updating ignore taps, matching their greyed-out look in the
            // view holder.
            if (episodes[position].isUpdating) {
                return@setOnItemClickListener
            }
            listener?.onEpisodeSelected(episodes[position].episodeId)
        }
        shorts_playlists_recyclerview.run {
            layoutManager = GridLayoutManager(this@PlaylistsTabFragment.context, 5, GridLayoutManager.VERTICAL, false)
            addItemDecoration(
                ItemSpacingDecoration(
                    (ScreenUtil.getScreenWidth() - DimenUtils.dpToPx(332f)) / 20f
                )
            )
            adapter = this@PlaylistsTabFragment.adapter
        }
    }

    companion object Factory {
        fun newInstance(
            episodes: List<Episodes>,
            selectedIndex: Int,
            listener: ShortsPageListener
        ): PlaylistsTabFragment {
            val fragment = PlaylistsTabFragment()
            fragment.episodes = episodes
            fragment.selectedIndex = selectedIndex
            fragment.listener = listener
            return fragment
        }
    }

    private class ItemSpacingDecoration(
        private val itemSpacing: Float
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // The left inset grows with the column: column 0 gets 0, and column 3 gets 3 ×
            // itemSpacing.
            outRect.left = ((position % 5) * itemSpacing).toInt()
        }
    }

    // Rebinds a single cell so its state is redrawn from the current Episodes data.
    fun refreshItem(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    override fun onGlobalLayout() {
        // The listener is removed first so the scroll runs once, not on every later layout pass.
        shorts_playlists_recyclerview?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        shorts_playlists_recyclerview?.postDelayed({
            // Each row is taken as 72dp, so selectedIndex 12 is row 12 / 5 = 2, giving 2 × 72 + 6
            // = 150dp.
            val offsetY =
                DimenUtils.dpToPx(72f) * (selectedIndex / 5) + DimenUtils.dpToPx(6f)
            shorts_playlists_recyclerview?.smoothScrollBy(0, offsetY)
        }, 300L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
