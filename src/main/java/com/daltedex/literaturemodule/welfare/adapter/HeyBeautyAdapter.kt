/*
 * Shows a list of four item kinds. Each MultiItemData type picks one layout registered in init.
 * convert takes a WelfareHeyBeautyEntity from the item's data and passes it, with the one click
 * listener given at construction, to the custom view inside that layout. Items with null or other
 * data return early and leave the recycled view as it was. Item types outside 0 to 3 bind nothing.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.view.HeyBeautyDailyView
import com.daltedex.literaturemodule.welfare.view.HeyBeautyInstallView
import com.daltedex.literaturemodule.welfare.view.HeyBeautyPlayView
import com.daltedex.literaturemodule.welfare.view.MergeGamePlayView

class HeyBeautyAdapter(private val listener: View.OnClickListener) :
    BaseNovelMultiItemQuickAdapter<MultiItemData, BaseViewHolder>(null) {

    /**
     * These values must match the item types carried by MultiItemData, since each one selects both
     * a layout and the view id looked up in convert.
     */
    companion object {
        const val TYPE_INSTALL = 0
        const val TYPE_PLAY = 1
        const val TYPE_DAILY = 2
        const val TYPE_GAME = 3
    }

    init {
        addItemType(TYPE_INSTALL, R.layout.frag_hey_beauty_item_type0)
        addItemType(TYPE_PLAY, R.layout.frag_hey_beauty_item_type1)
        addItemType(TYPE_DAILY, R.layout.frag_hey_beauty_item_type2)
        addItemType(TYPE_GAME, R.layout.frag_merge_game_item_type3)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemData?) {
        // The safe cast yields null for a null item or non-matching data, and the bind is skipped.
        val entity = item?.data as? WelfareHeyBeautyEntity ?: return
        when (helper.itemViewType) {
            TYPE_INSTALL -> helper.getView<HeyBeautyInstallView>(R.id.hey_beauty_item_type0)
                .bind(entity, listener)
            // The play and game types call bindPlayInfo, while install and daily call bind.
            TYPE_PLAY -> helper.getView<HeyBeautyPlayView>(R.id.hey_beauty_item_type1)
                .bindPlayInfo(entity, listener)
            TYPE_DAILY -> helper.getView<HeyBeautyDailyView>(R.id.hey_beauty_item_type2)
                .bind(entity, listener)
            TYPE_GAME -> helper.getView<MergeGamePlayView>(R.id.hey_beauty_item_type3)
                .bindPlayInfo(entity, listener)
        }
    }
}
