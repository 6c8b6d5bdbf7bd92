/*
 * Shows stored search history as a flow of tags with a clear button, backed by SearchHistoryStore.
 * A host calls setHistory once with its callback and an optional line limit, which reads the store
 * and renders. filterHistory later records a query and re-renders from the list the store returns.
 * renderHistory measures text widths to estimate how many leading entries fit the limit, and binds
 * only those.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.text.TextPaint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.view.flowlayout.MaxLineFlowLayout
import com.daltedex.literaturemodule.view.flowlayout.MaxLineTagFlowLayout
import com.daltedex.literaturemodule.view.flowlayout.TagFlowAdapter
import kotlinx.android.synthetic.main.view_search_history.view.*

class SearchHistoryView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val historyRepo = SearchHistoryStore()
    private var callback: HistoryCallback? = null
    // Line limit used by renderHistory; zero or below, including the default -1, shows every
    // entry.
    private var maxCount = -1

    // 1 while the view is visible, 0 when it is gone or invisible.
    val state: Int
        get() = if (visibility == View.VISIBLE) 1 else 0

    init {
        View.inflate(context, R.layout.view_search_history, this)
        // Clearing empties the store, drops the rendered tags and hides the whole view before
        // telling the callback.
        historyClear.setOnClickListener {
            SearchHistoryStore.clearHistory()
            historyFlows.removeAllViews()
            visibility = View.GONE
            callback?.onHistoryClear()
        }
    }

    fun setHistory(callback: HistoryCallback, maxCount: Int = -1, showLine: Boolean = false) {
        this.callback = callback
        this.maxCount = maxCount
        historyLine.visibility = if (showLine) View.VISIBLE else View.GONE
        loadHistory()
    }

    // Hides the view when the store holds nothing; otherwise shows it and re-renders.
    fun loadHistory() {
        val history = historyRepo.getSearchHistory()
        if (history.size > 0) {
            visibility = View.VISIBLE
            renderHistory(history)
        } else {
            visibility = View.GONE
        }
    }

    // Renders the list returned after adding the name without changing visibility, so a view
    // hidden for an empty history stays hidden until loadHistory runs.
    fun filterHistory(name: String) {
        val history = historyRepo.addSearchHistory(name)
        renderHistory(history)
    }

    private fun renderHistory(history: List<String>) {
        // Usable row width, the screen width less 64dp; also used as each tag's maximum text
        // width.
        val containerWidth = ScreenUtil.getScreenWidth() - DensityUtils.dpToPx(64f)
        val filteredHistory = if (maxCount <= 0) {
            history
        } else {
            // Paint set to 13dp Manrope so measured widths approximate the displayed tag text.
            val paint = TextPaint()
            paint.textSize = DimenUtils.dpToPx(13).toFloat()
            paint.typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")

            //按最大行数估算能显示的条目数
            var visibleCount = 0
            var lineCount = 0
            var visibleSubTotalWidth = 0f
            // Each entry costs its text width plus 38dp, and an entry that no longer fits the
            // remaining width starts a new line. With maxCount 2, width 300 and every text 100
            // wide, entries 1 and 2 fill line one (276 used) and entry 3 wraps (lineCount 1).
            // Entry 4 joins entry 3, and entry 5 would make lineCount 2, so 4 entries are kept.
            history.forEach {
                // return@forEach only skips this entry; once the limit is hit, every later entry
                // is skipped the same way.
                if (lineCount >= maxCount) return@forEach
                // Only the text before the first "|" is measured, matching what getView displays.
                val realContent = if (it.indexOf("|") < 0) it else it.subSequence(0, it.indexOf("|")).toString()
                val textWidth = paint.measureText(realContent)

                if (textWidth >= containerWidth - visibleSubTotalWidth) {//单个item的长度大于剩余容器的长度
                    lineCount++
                    if (lineCount >= maxCount) return@forEach
                    visibleCount++
                    visibleSubTotalWidth = if (visibleSubTotalWidth == 0f) 0f else textWidth + DimenUtils.dpToPx(38)
                } else {//单个item的长度小于剩余容器的长度
                    visibleCount++
                    visibleSubTotalWidth += textWidth + DimenUtils.dpToPx(38)
                }
            }

            // Only a leading prefix is shown, so later entries are dropped even if shorter ones
            // would still fit.
            history.take(visibleCount)
        }
        // A fresh adapter is built per render; positions index into filteredHistory.
        historyFlows.adapter = object : TagFlowAdapter<String>(filteredHistory) {
            override fun getView(parent: MaxLineFlowLayout, position: Int, t: String): View {
                val view = LayoutInflater.from(context).inflate(R.layout.item_search_history, historyFlows, false)
                view.findViewById<TextView>(R.id.title).apply {
                    maxWidth = containerWidth
                    text = if (filteredHistory[position].indexOf("|") < 0) {
                        filteredHistory[position]
                    } else {
                        filteredHistory[position].subSequence(0, filteredHistory[position].indexOf("|"))
                    }
                }
                return view
            }
        }
        historyFlows.setOnTagClickListener(object : MaxLineTagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View?, i: Int, layout: MaxLineFlowLayout?): Boolean {
                // Passes the full stored entry, including any "|" suffix, and its position in the
                // shown list.
                callback?.onHistoryClick(filteredHistory[i], i)
                return true
            }
        })
    }

    interface HistoryCallback {

        fun onHistoryClick(itemText: String, position: Int)

        fun onHistoryClear()
    }
}
