/*
 * Binds a sectioned list of classification labels with three kinds of row: title rows, rows of up
 * to three text labels, and rows of up to two labels with pictures. Each MultiItemData carries its
 * row type in itemTypeCode, and the init block maps each type to its layout. Label rows take a
 * list of RankClassificationLabelBean, hide slots beyond the list size, and show a hot marker only
 * where hot is 1. Clicks on each slot are registered as child clicks, so whoever owns the adapter
 * receives them with the slot's view id.
 */
package com.daltedex.literaturemodule.book.store.rankv3.adapter

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.rankv3.bean.RankClassificationLabelBean
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.utils.RoundCornerTransform

class RankClassificationAdapter : BaseNovelMultiItemQuickAdapter<MultiItemData, BaseViewHolder>(null) {
    companion object {
        /**
         * These codes must match the itemTypeCode values set on each MultiItemData, because each
         * code selects the layout registered for it in init.
         */
        const val ITEM_TITLE = 0
        const val ITEM_IMG = 1
        const val ITEM_NO_IMG = 2
    }

    init {
        addItemType(ITEM_TITLE, R.layout.layout_rank_classification_title)
        addItemType(ITEM_IMG, R.layout.layout_rank_classification_item)
        addItemType(ITEM_NO_IMG, R.layout.layout_rank_classification_item_no_image)
    }

    override fun convert(helper: BaseViewHolder, h1 : MultiItemData?) {
        h1?.apply {
            when(itemTypeCode) {
                ITEM_TITLE ->{
                    val data = getData() as? String
                    // The payload string is placed inside a fixed heading template; a payload that
                    // is not a String makes the text read "null" in that spot.
                    helper.setText(R.id.tv_title,"按"+data+"分类")
                }
                ITEM_NO_IMG ->{
                    val data = getData() as? MutableList<*>
                    // All three hot markers are hidden first, because a recycled row may still
                    // show markers from an earlier label.
                    helper.setGone(R.id.iv_hot1,false)
                    helper.setGone(R.id.iv_hot2,false)
                    helper.setGone(R.id.iv_hot3,false)
                    if(data.isNullOrEmpty()){
                        return
                    }
                    if(data.size>0){
                        // An element that is not a RankClassificationLabelBean ends binding here
                        // and leaves the later slots as they were.
                        val itemData = data[0] as? RankClassificationLabelBean ?: return
                        helper.setText(R.id.tv_classisfication_1, itemData.name)
                        helper.addOnClickListener(R.id.tv_classisfication_1)
                        // setGone with true makes the view visible, so the marker appears only
                        // when hot equals 1.
                        helper.setGone(R.id.iv_hot1,itemData.hot == 1)
                    }
                    if(data.size>1){
                        helper.setVisible(R.id.tv_classisfication_2,true)
                        val itemData = data[1] as? RankClassificationLabelBean ?: return
                        helper.setText(R.id.tv_classisfication_2, itemData.name)
                        helper.addOnClickListener(R.id.tv_classisfication_2)
                        helper.setGone(R.id.iv_hot2,itemData.hot == 1)
                    }else{
                        helper.setVisible(R.id.tv_classisfication_2,false)
                        helper.setVisible(R.id.tv_classisfication_3,false)
                    }
                    if(data.size>2){
                        helper.setVisible(R.id.tv_classisfication_3,true)
                        val itemData = data[2] as? RankClassificationLabelBean ?: return
                        helper.setText(R.id.tv_classisfication_3, itemData.name)
                        helper.addOnClickListener(R.id.tv_classisfication_3)
                        helper.setGone(R.id.iv_hot3,itemData.hot == 1)
                    }else{
                        helper.setVisible(R.id.tv_classisfication_3,false)
                    }
                }
                ITEM_IMG -> {
                    // Picture rows bind at most two labels; any third element is ignored.
                    val data = getData() as? MutableList<*>
                    if(data.isNullOrEmpty()){
                        return
                    }
                    if(data.size>0){
                        val itemData = data[0] as? RankClassificationLabelBean ?: return
                        helper.setText(R.id.tv_classisfication_1, itemData.name)
                        val img = helper.getView<ImageView>(R.id.iv_classisfication_1)
                        // The image is center-cropped with 3dp rounded corners, and a placeholder
                        // drawable shows while it loads.
                        ImageLoader.with(img.context).load(itemData?.image).transform(CenterCrop(),
                                RoundCornerTransform(DensityUtils.dp2px(3f))).placeholder(R.drawable.bg_head_pic).into(img)
                        // In picture rows, clicks are registered on the whole slot container, not
                        // on its text as in text-only rows.
                        helper.addOnClickListener(R.id.rl_classisfication_1)
                        helper.setGone(R.id.iv_hot1,itemData.hot == 1)
                    }
                    if(data.size>1){
                        helper.setVisible(R.id.rl_classisfication_2,true)
                        val itemData = data[1] as? RankClassificationLabelBean ?: return
                        helper.setText(R.id.tv_classisfication_2, itemData.name)
                        val img = helper.getView<ImageView>(R.id.iv_classisfication_2)
                        ImageLoader.with(img.context).load(itemData?.image).transform(CenterCrop(),
                                RoundCornerTransform(DensityUtils.dp2px(3f))).placeholder(R.drawable.bg_head_pic).into(img)
                        helper.addOnClickListener(R.id.rl_classisfication_2)
                        helper.setGone(R.id.iv_hot2,itemData.hot == 1)
                    }else{
                        // Hides the second slot and its hot marker, so a recycled row does not
                        // keep a stale second label.
                        helper.setVisible(R.id.rl_classisfication_2,false)
                        helper.setGone(R.id.iv_hot2,false)
                    }
                }
            }
        }
    }
}
