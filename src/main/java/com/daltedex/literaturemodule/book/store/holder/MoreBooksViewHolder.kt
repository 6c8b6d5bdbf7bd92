/*
 * List row that shows a fixed "more books" link and routes clicks by the bound BottomBean's label
 * type. bindData stores the bean. On click, type 0 opens category search with the label and jump
 * parameters, and type 1 fills an H5BookStoreCategory and opens the store category page. Any other
 * type, or no bean, does nothing.
 */
package com.daltedex.literaturemodule.book.store.holder

import android.view.View
import android.widget.TextView

import com.daltedex.library.bean.H5BookStoreCategory
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.bean.BottomBean
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.utils.MultiItemData

class MoreBooksViewHolder(itemView: View) : BaseViewHolder<MultiItemData>(itemView), View.OnClickListener {

    private var bottomBean: BottomBean? = null
    private val textView: TextView = itemView.findViewById(R.id.des)
    init {
        textView.setOnClickListener(this)
    }
    override fun onClick(v: View) {
        bottomBean?.run {
            if (this.label?.type == 0) {
                // 分类
                ActivityLauncher.startSearchCategory(
                    v.context,
                    this.label?.id,
                    this.label?.name,
                    this.gender,
                    CategoryEntrance(this.jumpParameter?.sortTitle, this.jumpParameter?.bookFinished)
                )
            } else if (this.label?.type == 1) {
                // Missing fields fall back to tag 0, finished -1 and sort 0.
                val h5BookStoreCategory = H5BookStoreCategory()
                h5BookStoreCategory.tagId = this.label?.id ?: 0
                h5BookStoreCategory.channelId =
                    if (this.gender == 0) 102 else 103
                h5BookStoreCategory.finishedId = this.jumpParameter?.bookFinished ?: -1
                h5BookStoreCategory.sortTitleId = this.jumpParameter?.sortTitle ?: 0
                ActivityLauncher.startStoreCategory(v.context, h5BookStoreCategory)
            }
        }

    }

    override fun bindData(data: MultiItemData) {
        super.bindData(data)

        data.run {
            // A nullable cast: null leaves clicks inert, and any other type throws
            // ClassCastException.
            bottomBean = this.data as BottomBean?
            textView.setText("更多好书，在这里")
        }
    }
}
