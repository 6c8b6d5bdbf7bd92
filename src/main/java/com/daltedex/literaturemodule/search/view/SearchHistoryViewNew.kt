/*
 * Shows saved search terms as tags in a line-limited flow layout and reports tag taps to a
 * Callback. When it is created it loads the history from SearchHistoryStore and hides itself if
 * the list is empty. addHistory stores a term and redraws all tags from the list the store
 * returns. The remove icon clears the stored history, removes the tags, hides the view and records
 * tracking events. An entry may carry a "|" suffix, which the tag hides but the callback receives
 * in full.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.stat.EventTracker
import com.daltedex.library.utils.DimenUtil
import com.daltedex.library.utils.LanguageUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.search.SearchContainerActivity
import com.daltedex.literaturemodule.search.SearchHistoryStore as SearchHistoryManager
import com.daltedex.literaturemodule.view.flowlayout.MaxLineFlowLayout
import com.daltedex.literaturemodule.view.flowlayout.MaxLineTagFlowLayout
import com.daltedex.literaturemodule.view.flowlayout.TagAdapter

class SearchHistoryViewNew(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {

    companion object
    var mSearchUtil: SearchHistoryManager? = null
    var mCallback: SearchHistoryViewNew.Callback? = null

    init {
        View.inflate(context, R.layout.search_history_view_new, this)
        findViewById<ImageView>(R.id.iv_remove)?.setOnClickListener(this)
        mSearchUtil = SearchHistoryManager()
        // getSearchHistory must return a list; a null result throws here.
        val historyList = mSearchUtil?.getSearchHistory()!!
        if (historyList.size > 0) {
            visibility = View.VISIBLE
            showHistory(historyList)
        } else {
            visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_remove->{
                // Clears through the store's companion member, not through the mSearchUtil
                // instance.
                SearchHistoryManager.clearHistory()
                findViewById<MaxLineTagFlowLayout>(R.id.flexbox)?.removeAllViews()
                visibility= View.GONE
                (context as SearchContainerActivity).trackPathClick("clear")
                // Records the deletion together with the current app language.
                EventTracker.record("search_page_history_delete","language",LanguageUtil.currentLanguage())
            }
        }
    }

    fun addHistory(name: String) {
        // Visibility is not changed here, so a view hidden for an empty history stays hidden after
        // a term is added.
        showHistory(mSearchUtil!!.addSearchHistory(name))
    }

    fun showHistory(list: MutableList<String>) {
        // Each tag is limited to the screen width minus 64 dp; for example, a 1080 px screen at
        // density 3 gives 1080 - 192 = 888 px.
        val maxWidth: Int = ScreenUtil.getScreenWidth() - DimenUtil.dp2px(64f)
        findViewById<MaxLineTagFlowLayout>(R.id.flexbox).apply {
            setAdapter(object : TagAdapter<String>(list) {
                override fun getView(parent: MaxLineFlowLayout, position: Int, t: String): View {
                    val tagView = LayoutInflater.from(this@SearchHistoryViewNew.context).inflate(R.layout.search_hot_tag_item,
                        this@SearchHistoryViewNew.findViewById<MaxLineTagFlowLayout>(R.id.flexbox), false)
                    // Only the part before "|" is shown
                    tagView.findViewById<TextView>(R.id.title).apply {
                        this.maxWidth = maxWidth
                        // For example, "poems|x" shows "poems", while an entry without "|" is
                        // shown whole.
                        this.text = if (list[position].indexOf("|") < 0) list[position] else list[position].subSequence(0,
                            list[position].indexOf("|"))
                    }
                    return tagView
                }

            })
            setOnTagClickListener(object : MaxLineTagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View?, position: Int, parent: MaxLineFlowLayout?): Boolean {
                    // The callback receives the full stored entry, "|" suffix included, and
                    // returning true consumes the tap.
                    mCallback?.onTagClick(list[position], position)
                    return true
                }

            })
        }
    }

    interface Callback{
        fun onTagClick(name: String, position: Int)
    }
}
