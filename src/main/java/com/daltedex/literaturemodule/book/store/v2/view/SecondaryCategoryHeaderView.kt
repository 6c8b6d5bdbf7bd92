/*
 * A vertical header that shows a label from an inflated layout and places a CategoryHeaderView
 * below it. Every filter method passes its argument unchanged to that inner header, and this
 * layout keeps no selection or data state of its own. Callers set the title through setHeaderTitle
 * and drive the category, hot-sort, finished-state and word-count filters through the forwarding
 * methods. The inner header is constructed with the same attributes this view received.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.BookFinished
import com.daltedex.literaturemodule.book.category.BookWordsNum
import com.daltedex.literaturemodule.book.category.Category
import com.daltedex.literaturemodule.book.category.CategoryHeaderView
import com.daltedex.literaturemodule.book.category.CategoryView
import com.daltedex.literaturemodule.book.category.SortTitle

class SecondaryCategoryHeaderView(context: Context, attr: AttributeSet?) : LinearLayout(context, attr) {

    private val labelView: TextView
    private val categoryHeaderView: CategoryHeaderView

    init {
        orientation = LinearLayout.VERTICAL
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById on the next line can find the label.
        LayoutInflater.from(context).inflate(R.layout.store_secondary_category_header, this, true)
        labelView = findViewById<TextView>(R.id.tv_label_info)
        // The inner header is created after inflation and added last, so in vertical order it sits
        // below the inflated label.
        categoryHeaderView = CategoryHeaderView(context, attr)
        addView(categoryHeaderView)
    }

    /**
     * A null label leaves the text view empty.
     */
    fun setHeaderTitle(label: String?) {
        labelView.text = label
    }

    /**
     * This Int overload hands the value to the inner header's setTag and does not store a tag on
     * this view.
     */
    fun setTag(tag: Int) {
        categoryHeaderView.setTag(tag)
    }

    /**
     * This and the methods below return whatever the inner header returns, so their behaviour and
     * any index range rules are those of CategoryHeaderView.
     */
    fun resetSelection() = categoryHeaderView.resetSelection()

    fun setBookFinishedData(mBookFinished: MutableList<BookFinished>) =
        categoryHeaderView.setBookFinishedData(mBookFinished)

    fun setBookFinishedFlowLayoutSelected(position: Int) =
        categoryHeaderView.setBookFinishedFlowLayoutSelected(position)

    fun setBookWordsNumData(mBookWordsNum: MutableList<BookWordsNum>) =
        categoryHeaderView.setBookWordsNumData(mBookWordsNum)

    fun setBookWordsNumSelected(position: Int) =
        categoryHeaderView.setBookWordsNumSelected(position)

    fun setCategoryData(mCategory: MutableList<Category>) =
        categoryHeaderView.setCategoryData(mCategory)

    fun setCategoryHide() = categoryHeaderView.setCategoryHide()

    fun setCategorySelected(position: Int) = categoryHeaderView.setCategorySelected(position)

    fun setCategoryTagCallback(data: CategoryView) =
        categoryHeaderView.setCategoryTagCallback(data)

    fun setHotData(mSortTitle: MutableList<SortTitle>) = categoryHeaderView.setHotData(mSortTitle)

    fun setHotFlowLayoutSelected(position: Int) = categoryHeaderView.setHotFlowLayoutSelected(position)
}
