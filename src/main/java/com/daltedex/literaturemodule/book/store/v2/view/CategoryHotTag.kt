/*
 * Shows a horizontally scrolling row of book tags and reports show and click analytics events for
 * them. setTags replaces the adapter data and records showSource. Both row binding and the click
 * handler read showSource when they build an event value. Clicks are passed on to the
 * OnTagClickListener the caller sets.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookTag

class CategoryHotTag @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    private var adapter: TagAdapter? = null
    private var onTagClickListener: OnTagClickListener? = null
    /**
     * The source number placed in every tag event. It is 0 until setTags runs.
     */
    private var showSource: Int = 0

    init {
        View.inflate(getContext(), R.layout.store_category_tags, this)
        setupRecyclerView()
    }

    fun setOnTagClickListener(listener: OnTagClickListener?) {
        onTagClickListener = listener
    }

    private fun setupRecyclerView() {
        adapter = TagAdapter(mutableListOf())
        findViewById<RecyclerView>(R.id.tv_category_tags).apply {
            adapter = this@CategoryHotTag.adapter
            layoutManager = LinearLayoutManager(this@CategoryHotTag.context, RecyclerView.HORIZONTAL, false)
        }
        adapter?.setOnItemClickListener { _, _, position ->
            val tag = adapter?.data?.get(position)
            // The value has the form show_<source>_<id>. For example, showSource 2 with tag id 15
            // gives show_2_15, and a null tag gives show_2_null.
            EventReporter.reportValue("path_tag_page", "key_tag_page_tag_click", "show_${showSource}_${tag?.id}")
            // isHot is always false for clicks from this row.
            onTagClickListener?.onTagClick(tag, false)
        }
    }

    fun setTags(tags: List<BookTag>, showSource: Int) {
        adapter?.setNewData(tags)
        this.showSource = showSource
    }

    private inner class TagAdapter(list: MutableList<BookTag>)
        : BaseQuickAdapter<BookTag, BaseViewHolder>(R.layout.holder_store_category_tags_item, list) {

        override fun convert(helper: BaseViewHolder, item: BookTag?) {
            // Sent each time a row is bound, so a row that is bound again while scrolling reports
            // its show event again.
            EventReporter.reportValue("path_tag_page", "key_tag_page_tag_show", "show_${showSource}_${item?.id}")
            helper.setText(R.id.tv_category_item, item?.name)
        }
    }

    interface OnTagClickListener {
        fun onTagClick(tag: BookTag?, isHot: Boolean)
    }

}
