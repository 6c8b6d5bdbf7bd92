/*
 * Shows a titled header with two links, change_read_taste and tv_more, whose visibility and
 * behaviour depend on the style passed to setTitle. Tapping either link opens the reading-interest
 * screen unless the style is 106. Every tap reports a click event carrying the style.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher

class BookStoreMayLikeViewNew constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), View.OnClickListener {

    /**
     * Last style from setTitle, and 0 until it is called.
     */
    private var style: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_may_like_store_new, this)
        (findCachedView(R.id.change_read_taste) as TextView).setOnClickListener(this)
        (findCachedView(R.id.tv_more) as TextView).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_more, R.id.change_read_taste -> {
                // Style 106 skips navigation but still reports, with the value click_106.
                if (style != 106) {
                    ActivityLauncher.startReadingInterest(v!!.context, 2)
                }
                //上报阅读兴趣点击
                EventReporter.reportValue("path_book_city", "key_read_interesting", "click_$style")
            }
        }
    }

    /**
     * classId is not read here.
     */
    fun setTitle(classId: Long, classTitle: String?, style: Int) {
        this.style = style
        (findCachedView(R.id.tv_title_hot) as TextView).text = classTitle
        // 104 and 106 hide both links; any other style hides only change_read_taste and leaves
        // tv_more as it is.
        when (style) {
            104 -> {
                (findCachedView(R.id.change_read_taste) as TextView).visibility = View.GONE
                (findCachedView(R.id.tv_more) as TextView).visibility = View.GONE
            }
            106 -> {
                (findCachedView(R.id.change_read_taste) as TextView).visibility = View.GONE
                (findCachedView(R.id.tv_more) as TextView).visibility = View.GONE
            }
            else -> {
                (findCachedView(R.id.change_read_taste) as TextView).visibility = View.GONE
            }
        }
    }

    /**
     * Same lookup-and-store scheme as BookStoreHotTagView.findCachedView.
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
     * Its initializer runs after init, resetting to null the map filled there; findCachedView
     * recreates it on next use.
     */
    private var viewCache: HashMap<Int, View?>? = null
}
