/*
 * Horizontal "recent" row of shorts. bindData fills a RecyclerView through
 * ShortsCityWatchNowAdapter, tapping an item opens its video, and shouldScrollToPage sends a show
 * event for the item at a page position. The custom layout manager is created lazily, receives
 * this view, and is attached in init, and getLayoutManager returns that same instance.
 */
package com.daltedex.literaturemodule.shorts.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.shorts.adaper.ShortsCityWatchNowAdapter
import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity
import com.daltedex.literaturemodule.shorts.listener.ShortsLayoutProvider
import com.daltedex.literaturemodule.shorts.listener.ShortsScrollListener
import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import app.util.dimen.DimenUtils

class ShortsCityWatchNowView(context: Context, attributeSet: AttributeSet?) :
    ConstraintLayout(context, attributeSet), BaseQuickAdapter.OnItemClickListener, ShortsScrollListener,
    ShortsLayoutProvider {

    private val itemSpacing = DimenUtils.dpToPx(10f)

    private var adapter: ShortsCityWatchNowAdapter? = null

    /**
     * lazy makes init and getLayoutManager share one layout manager instance.
     */
    private val layoutManagerLazy = lazy {
        ShortCityLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, this, false)
    }

    override fun getLayoutManager(): ShortCityLinearLayoutManager {
        return layoutManagerLazy.value
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_shorts_city_watch_now, this)

        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        findViewById<RecyclerView>(R.id.shorts_city_1_recyclerview).setHasFixedSize(true)
        layoutManagerLazy.value.attachToRecyclerView(findViewById(R.id.shorts_city_1_recyclerview))

        findViewById<RecyclerView>(R.id.shorts_city_1_recyclerview).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every item, the last one included, gets itemSpacing on its right and no offset
                // on any other side.
                outRect.right = itemSpacing
            }
        })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (DoubleClickChecker.isDoubleClick(1000, view)) {
            return
        }
        // A tapped item that is not a Shorts is ignored.
        val data = adapter?.data?.get(position)
        if (data is Shorts) {
            ActivityLauncher.openShortsVideo(context, data.shortsId, "recent")
        }
    }

    fun bindData(type: Int, data: ShortsCityEntity) {
        // The adapter is built only once. Later calls reuse it and replace only the list, so only
        // the first call's type takes effect.
        if (adapter == null) {
            adapter = ShortsCityWatchNowAdapter(type)
            adapter?.setOnItemClickListener(this)
            findViewById<RecyclerView>(R.id.shorts_city_1_recyclerview).adapter = adapter
        }
        adapter?.setNewData(data.shorts)
    }

    override fun shouldScrollToPage(position: Int, count: Int): Boolean {
        // Returns true and reports a "recent" show event when the adapter has an item at the
        // position. Returns false when the adapter or its data is missing.
        val shorts = adapter?.data?.get(position)
        if (shorts != null) {
            EventReporter.reportPath("path_video_v1", mutableMapOf(
                "video_id" to shorts.shortsId,
                "action" to "show",
                "model" to "recent",
            ))
            return true
        }
        return false
    }

}
