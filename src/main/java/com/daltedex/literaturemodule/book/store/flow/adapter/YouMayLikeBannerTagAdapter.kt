/*
 * Shows a row of tag chips for the you-may-like banner. The chip equal to the selected tag gets
 * the selected background and orange text, and the rest use the plain style.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.TagInfo

class YouMayLikeBannerTagAdapter(dataSet: ArrayList<TagInfo>) :
    BaseQuickAdapter<TagInfo, BaseViewHolder>(R.layout.item_you_may_like_banner_tag, dataSet) {


    private var selectedTag: TagInfo? = null

    /**
     * Only stores the tag. Rows already drawn keep their style until the adapter binds them again.
     */
    fun setSelectedTag(selectedTag: TagInfo?) {
        this.selectedTag = selectedTag
    }

    override fun convert(helper: BaseViewHolder, item: TagInfo?) {
        if (item==null){
            return
        }
        val tvTag: TextView = helper.getView(R.id.tv_tag)
        tvTag.text = item.name
        // Uses ==, so a match depends on TagInfo's equals. A null selection matches no row,
        // because item is non-null here.
        if (selectedTag==item){
            tvTag.setBackgroundResource(R.drawable.shape_you_may_like_tag_selected)
            tvTag.setTextColor(Color.parseColor("#FF7900"))
        }else{
            // Rows are reused, so unselected chips must reset both background and text color.
            tvTag.setBackgroundResource(R.drawable.shape_you_may_like_tag)
            tvTag.setTextColor(Color.parseColor("#1A1A1A"))
        }
    }
}
