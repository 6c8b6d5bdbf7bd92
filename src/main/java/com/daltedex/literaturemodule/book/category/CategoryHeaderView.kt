/*
 * Builds a book-filter header out of several selectable groups, each with its own "all" button:
 * categories, shown either as a wrapping tag layout or as a horizontal scroll row, plus hot sorts,
 * finish status, word counts and tags. Each set-data method fills one group from a list of server
 * items and wires clicks to the CategoryView callback (showCategoryBooks, showCategoryPage,
 * showCategoryEmpty, showCategoryError, showCategoryTags), always passing tagId first. The
 * matching setXxxSelected methods only change checked state and never call the callback. A
 * position of -1 means the group's "all" button.
 */
package com.daltedex.literaturemodule.book.category

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.CheckableTextView
import com.daltedex.literaturemodule.view.flowlayout.FlowLayout
import com.daltedex.literaturemodule.view.flowlayout.TagAdapter
import com.daltedex.literaturemodule.view.flowlayout.TagFlowLayout

/**
 * Inflates its layout into itself, so every child is found by id on this view rather than held in
 * fields.
 */
class CategoryHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Stays null until setCategoryTagCallback runs; every call goes through ?., so clicks before
     * that only change checked state.
     */
    private var callback: CategoryView? = null

    /**
     * Holds the first element passed to setCategoryData, which serves as the "all" entry; the
     * category_all click handler reads its title and id.
     */
    private var category: Category? = null

    private var tagItem: Tag? = null

    private var bookWordsNum: BookWordsNum? = null
    /**
     * Set by setTag and passed as the first argument of every callback call.
     */
    private var tagId: Int = 0

    /**
     * Holds the index of the preselected category, or -1. It is never reset, so a later call keeps
     * the value found by an earlier one.
     */
    private var defaultCategoryIndex = -1

    init {
        View.inflate(context, R.layout.frag_category_header_view, this)
        val tagAll = findViewById<CheckableTextView>(R.id.tag_all)
        val container = findViewById<FrameLayout>(R.id.fl_tag_flow_layout)
        // The tag "all" button and its flow container are hidden at construction, and nothing in
        // this class makes them visible again.
        tagAll.visibility = View.GONE
        container.visibility = View.GONE
    }

    /**
     * 设置分类数据
     */
    fun setCategoryData(datas: List<Category>, selectedCategoryId: Int? = null) {
        // With no data, the "all" button keeps its layout text and no adapter is set.
        if (datas.isEmpty()) {
            return
        }
        // The first item becomes the "all" button rather than a tag. For example, with four
        // categories the "all" button shows datas[0], and tags 0..2 map to datas[1]..datas[3].
        category = datas[0]
        category?.let {
            val categoryName = it.Bclassification ?: "全部"
            val categoryAll = findViewById<CheckableTextView>(R.id.category_all)
            val flowLayout = findViewById<TagFlowLayout>(R.id.category_flow_layout)
            setAllData(categoryName, categoryAll, flowLayout)
        }

        // Drops the first element so that adapter positions line up with callback positions.
        val categoriesMutable = datas.takeLast(datas.size - 1)

        findViewById<TagFlowLayout>(R.id.category_flow_layout).apply {
            adapter = object : TagAdapter<Category>(categoriesMutable) {
                override fun getView(parent: FlowLayout, position: Int, t: Category): View {
                    val textItem = LayoutInflater.from(context)
                            .inflate(R.layout.category_item_view, this@CategoryHeaderView.findViewById<TagFlowLayout>(R.id.category_flow_layout), false) as TextView
                    if (selectedCategoryId != null && selectedCategoryId == t.BclassificationId) {
                        // Set inside getView, so it only changes once the layout has asked the
                        // adapter for the matching item's view.
                        defaultCategoryIndex = position
                    }
                    textItem.text = t.Bclassification
                    return textItem
                }
            }
            setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout): Boolean {
                    setAllCheckedFalse(this@CategoryHeaderView.findViewById(R.id.category_all))
                    // Sends the position within the list that excludes the "all" item, along with
                    // that item's title (null becomes "") and id.
                    callback?.showCategoryBooks(tagId, position, categoriesMutable[position].Bclassification
                            ?: "", categoriesMutable[position].BclassificationId)
                    return true
                }
            })
        }
        if (defaultCategoryIndex != -1) {
            // Deferred with post so the check is applied after the pending layout pass has built
            // the tag views.
            findViewById<TagFlowLayout>(R.id.category_flow_layout).post {
                setDefaultCategoryChecked(defaultCategoryIndex)
                setAllCheckedFalse(findViewById<CheckableTextView>(R.id.category_all))
            }
        }

    }


    /**
     * 设置引导用户选择的分类 横滑
     */
    fun setCategoryDataForSlide(list: List<Category>, selectedCategoryId: Int? = null) {
        findViewById<TagFlowLayout>(R.id.category_flow_layout).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.category_flow_total).visibility = View.VISIBLE

        for (position in list.indices) {
            val textItem = LayoutInflater.from(context)
                    .inflate(R.layout.category_item_view, findViewById<LinearLayout>(R.id.category_flow_total_layout), false) as CheckableTextView
            textItem.text = list[position].Bclassification
            // The index is stored in the view's tag and read back in the click handler as the
            // position sent to the callback.
            textItem.tag = position
            if (selectedCategoryId != null && selectedCategoryId == list[position].BclassificationId) {
                defaultCategoryIndex = position
                textItem.isChecked = true
            }
            findViewById<LinearLayout>(R.id.category_flow_total_layout).addView(textItem)
            textItem.setOnClickListener {
                val tag: Int = it.tag as Int
                setAllCheckedFalse(findViewById<CheckableTextView>(R.id.category_all))
                callback?.showCategoryBooks(tagId, tag, list[position].Bclassification
                        ?: "", list[position].BclassificationId)
                // Clears every item in the row and then checks the clicked one, so exactly one
                // slide item stays checked.
                clearSlideLayoutChecks()
                (it as CheckableTextView).isChecked = true
            }
        }

    }


    fun setCategoryHide() {
        findViewById<CheckableTextView>(R.id.category_all).visibility = View.GONE
        findViewById<TagFlowLayout>(R.id.category_flow_layout).visibility = View.GONE
    }

    /**
     * 选择当前的分类
     */
    fun setCategorySelected(position: Int) {
        // Here -1 checks the category "all" button and clears the tags; any other value unchecks
        // "all" and checks that tag. Neither path calls the callback.
        if (position != -1) {
            setAllCheckedFalse(findViewById<CheckableTextView>(R.id.category_all))
            findViewById<TagFlowLayout>(R.id.category_flow_layout).setPositionChecked(position)
        } else {
            setCheckedTrue(findViewById<CheckableTextView>(R.id.category_all))
            findViewById<TagFlowLayout>(R.id.category_flow_layout).clearChecked()
        }
    }

    fun setCategoryTagCallback(callback: CategoryView) {
        this.callback = callback
    }

    fun setDefaultCategoryChecked(index: Int) {
        findViewById<TagFlowLayout>(R.id.category_flow_layout).setDefaultChecked(index)
    }

    /**
     * 模拟点击状态分类中指定位置的标签
     */
    fun performBookFinishedClick(position: Int) {
        // getChildAt returns null for an out-of-range position, and the safe call then does
        // nothing. A real click runs the status listener, which calls showCategoryEmpty.
        findViewById<TagFlowLayout>(R.id.status_flow_layout).getChildAt(position)?.performClick()
    }

    /**
     * 伴生对象
     */
    companion object

    /**
     * 选择标签
     */
    fun setTagSelected(position: Int) {//选择当前的标签

        // Same -1 rule as setCategorySelected, applied to the tag group.
        if (position != -1) {
            setAllCheckedFalse(findViewById<CheckableTextView>(R.id.tag_all))
            findViewById<TagFlowLayout>(R.id.tag_flow_layout).setPositionChecked(position)
        } else {
            setCheckedTrue(findViewById<CheckableTextView>(R.id.tag_all))
            findViewById<TagFlowLayout>(R.id.tag_flow_layout).clearChecked()
        }
    }

    /**
     * 重置选择
     */
    fun resetSelection() {
        // Returns categories and word counts to "all", and hot and status to their first item,
        // without notifying the callback.
        findViewById<CheckableTextView>(R.id.category_all).isChecked = true
        setBookWordsNumSelected(-1)
        findViewById<TagFlowLayout>(R.id.category_flow_layout)?.clearChecked()
        setBookFinishedFlowLayoutSelected(0)
        setHotFlowLayoutSelected(0)
    }

    fun setClassTagLayoutSelected(pos: List<Int>) {

        // Clears the group first, then checks each listed position. An empty list falls back to
        // position 0.
        findViewById<TagFlowLayout>(R.id.tag_flow_layout).clearChecked()
        pos.forEach {
            findViewById<TagFlowLayout>(R.id.tag_flow_layout).setPositionChecked(it, false)
            setTagSelected(it)
        }
        if (pos.isNullOrEmpty()) {
            findViewById<TagFlowLayout>(R.id.tag_flow_layout).setPositionChecked(0, false)
        }
    }

    fun setTagDate(tagsData: List<Tag>?) {
    }

    fun setTag(id: Int) {
        // Only stores the id for later callbacks; it does not refresh any group.
        tagId = id
    }

    /**
     * The position indexes children of ll_text_total. For example, 2 unchecks every child and
     * text_total_all, then checks the third child. -1 clears the children and checks
     * text_total_all.
     */
    fun setBookWordsNumSelected(position: Int) {
        if (position != -1) {
            clearBookWordsChecks()
            val allWord=findViewById<CheckableTextView>(R.id.text_total_all)
            if(allWord.isChecked){
                allWord.isChecked=false
            }
            (findViewById<LinearLayout>(R.id.ll_text_total).getChildAt(position) as CheckableTextView).isChecked = true
        } else {
            clearBookWordsChecks()
            val allWord=findViewById<CheckableTextView>(R.id.text_total_all)
            if(!allWord.isChecked){
                allWord.isChecked=true
            }
        }
    }

    /**
     * Assigns only when the state differs.
     */
    private fun setCheckedTrue(checkableTextView: CheckableTextView) {
        if (!checkableTextView.isChecked) {
            checkableTextView.isChecked = true
        }
    }

    /**
     * 清除横滑上所有的选中情况
     */
    private fun clearSlideLayoutChecks() {
        val ll = findViewById<LinearLayout>(R.id.category_flow_total_layout)
        val childCount: Int = ll.childCount

        // Each child is cast to CheckableTextView, so adding any other view type to this row makes
        // the loop throw.
        for (position in 0 until childCount) {
            val textView = findViewById<LinearLayout>(R.id.category_flow_total_layout).getChildAt(position) as CheckableTextView
            if (textView.isChecked) {
                textView.isChecked = false
            }
        }
    }

    /**
     * 清除所有的横滑的字数控制
     */
    private fun clearBookWordsChecks() {

        val ll = findViewById<LinearLayout>(R.id.ll_text_total)
        val childCount: Int = ll.childCount

        for (position in 0 until childCount) {
            val textView = findViewById<LinearLayout>(R.id.ll_text_total).getChildAt(position) as CheckableTextView
            if (textView.isChecked) {
                textView.isChecked = false
            }
        }

    }

    /**
     * 设置热门分类
     */
    fun setHotData(datas: List<SortTitle>) {
        // Titles and selection are gathered in a single pass. A null title becomes "", and if
        // several items are selected the last one wins. With none selected, position stays 0.
        val hotTitleList = mutableListOf<String>()
        var position = 0
        datas.forEachIndexed { index, sortTitle ->
            hotTitleList.add(sortTitle.sort_title ?: "")
            if (sortTitle.is_select) {
                position = index
            }
        }

        findViewById<TagFlowLayout>(R.id.hot_flow_layout).apply {
            adapter = object : TagAdapter<String>(hotTitleList) {
                override fun getView(parent: FlowLayout, position: Int, t: String): View {
                    val textItem = LayoutInflater.from(context)
                            .inflate(R.layout.category_item_view, this@CategoryHeaderView.findViewById<TagFlowLayout>(R.id.category_flow_layout), false) as TextView
                    textItem.text = t.toString()
                    return textItem
                }
            }
            setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout): Boolean {
                    // hotTitleList and datas share indices, so the clicked position picks both the
                    // title and its sort_title_id.
                    callback?.showCategoryPage(tagId, position, hotTitleList[position], datas[position].sort_title_id)
                    return true
                }

            })
        }
        setHotFlowLayoutSelected(position)
    }

    /**
     * 设置热门分类
     */
    fun setHotFlowLayoutSelected(position: Int) {
        findViewById<TagFlowLayout>(R.id.hot_flow_layout).setPositionChecked(position)
    }

    /**
     * 设置状态分类
     */
    fun setBookFinishedData(datas: List<BookFinished>) {
        val finishedTitleList = mutableListOf<String>()
        var position = 0
        datas.forEachIndexed { index, bookFinishTitle ->
            finishedTitleList.add(bookFinishTitle.book_finish_title!!)
            if (bookFinishTitle.is_select) {
                position = index
            }
        }

        findViewById<TagFlowLayout>(R.id.status_flow_layout).apply {
            adapter = object : TagAdapter<String>(finishedTitleList) {
                override fun getView(parent: FlowLayout, position: Int, t: String): View {
                    val textItem = LayoutInflater.from(context)
                            .inflate(R.layout.category_item_view, this@CategoryHeaderView.findViewById<TagFlowLayout>(R.id.category_flow_layout), false) as TextView
                    textItem.text = t.toString()
                    return textItem
                }
            }
            setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout): Boolean {
                    callback?.showCategoryEmpty(tagId, position, finishedTitleList[position], datas[position].book_finish_id)
                    return true
                }

            })
        }
        setBookFinishedFlowLayoutSelected(position)
    }

    /**
     * 设置状态分类
     */
    fun setBookFinishedFlowLayoutSelected(position: Int) {
        findViewById<TagFlowLayout>(R.id.status_flow_layout).setPositionChecked(position)
    }

    /**
     * 设置书籍字数
     */
    fun setBookWordsNumData(datas: List<BookWordsNum>) {
        // An empty list leaves the word-count row untouched.
        if (datas.isNotEmpty()) {
            bookWordsNum = datas[0]
            bookWordsNum?.let {
                // The first item labels the "all" button and falls back to a fixed label when its
                // title is null. The rest become buttons whose tag indexes bookWordsNumMore. With
                // three items, tag 0 is datas[1] and tag 1 is datas[2].
                val allName = if (it.word_num_title != null) {
                    it.word_num_title
                } else {
                    "全部"
                }
                val allTitle = findViewById<CheckableTextView>(R.id.text_total_all)
                setAllData(allName ?: "", allTitle,null)
            }
            val bookWordsNumMore = datas.takeLast(datas.size - 1)

            val bookWordsNumList = mutableListOf<String>()

            bookWordsNumMore.forEach {
                // The !! means every item after the first needs a non-null word_num_title.
                bookWordsNumList.add(it.word_num_title!!)
            }
            for (position in 0 until bookWordsNumList.size) {
                val wordNumItem = LayoutInflater.from(context)
                        .inflate(R.layout.category_item_view, findViewById<LinearLayout>(R.id.ll_text_total), false) as CheckableTextView
                wordNumItem.text = bookWordsNumList[position]
                wordNumItem.tag = position
                findViewById<LinearLayout>(R.id.ll_text_total).addView(wordNumItem)
                wordNumItem.setOnClickListener {
                    val tag: Int = it.tag as Int
                    setBookWordsNumSelected(tag)
                    // Checks the clicked button before notifying the callback with that item's
                    // title and word_num_id.
                    callback?.showCategoryError(tagId, tag, bookWordsNumList[tag], bookWordsNumMore[tag].word_num_id)
                }
            }

        }
    }

    /**
     * Assigns only when the state differs.
     */
    private fun setAllCheckedFalse(category_all: CheckableTextView) {
        if (category_all.isChecked) {
            category_all.isChecked = false
        }
    }

    /**
     * 设置全部数据
     */
    private fun setAllData(allName: String, allTitle: CheckableTextView, flowLayout: TagFlowLayout?, isAll:Boolean = true) {
        allTitle.text = allName

        if(isAll){
            allTitle.isChecked = true
        }

        allTitle.setOnClickListener {
            when (it.id) {
                R.id.category_all -> {
                    allTitle.isChecked = true
                    flowLayout?.clearChecked()
                    category?.let {
                        // Reports -1 as the position, with the first category's title and id (-1
                        // when missing).
                        callback?.showCategoryBooks(tagId, -1, it.Bclassification
                                ?: "", category?.BclassificationId ?: -1)
                    }
                }
                R.id.text_total_all -> {
                    setBookWordsNumSelected(-1)
                    // Sends an empty title and the first word-count item's id (-1 when missing).
                    callback?.showCategoryError(tagId, -1, "", bookWordsNum?.word_num_id ?: -1)
                }
                R.id.tag_all -> {
                    allTitle.isChecked = true
                    flowLayout?.clearChecked()
                    // While tagItem is null, clicking only checks "all" and clears the passed flow
                    // layout.
                    if (tagItem == null) {
                         return@setOnClickListener
                    }
                    val tag = ArrayList<Long>()
                    val gender = ArrayList<Int>()
                    findViewById<TagFlowLayout>(R.id.tag_flow_layout)?.clearChecked()
                    // The single -1 in each list tells the callback that no tag and no gender is
                    // chosen.
                    tag.add(-1L)
                    gender.add(-1) //只选择标签后，性别还是-1
                    callback?.showCategoryTags(tagId, tag, gender)
                }
            }

        }
    }

}
