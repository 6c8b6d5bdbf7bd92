/*
 * Binds label chips, drawing the row at selectedPosition with a highlight fill and dark text and
 * every other row with a light grey fill. A change to selectedPosition takes effect only when rows
 * are bound again.
 */
package com.daltedex.literaturemodule.book.store.rankv3.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankLabelsV2
import com.daltedex.literaturemodule.utils.ScreenUtils

class RankClassificationLabelAdapter : BaseQuickAdapter<NewRankLabelsV2, BaseViewHolder>(R.layout.layout_rank_classification_label_item) {
    /**
     * The value -1 matches no layout position, so no chip is highlighted until a position is
     * assigned.
     */
    var selectedPosition = -1

    override fun convert(helper: BaseViewHolder, item: NewRankLabelsV2?) {
        if (selectedPosition == helper.layoutPosition) {
            helper.getView<TextView>(R.id.tv_labe).apply {
                // A new background with 12dp rounded corners is built on every bind, so a recycled
                // view never keeps the other state's fill.
                val drawable = GradientDrawable()
                drawable.cornerRadius = ScreenUtils.dpToPx(12f).toFloat()
                drawable.setColor(Color.parseColor("#FFDE1C"))
                this.background = drawable
                setTextColor(Color.parseColor("#1A1A1A"))
            }
        } else {
            helper.getView<TextView>(R.id.tv_labe).apply {
                val drawable = GradientDrawable()
                drawable.cornerRadius = ScreenUtils.dpToPx(12f).toFloat()
                drawable.setColor(Color.parseColor("#F5F5F5"))
                this.background = drawable
                setTextColor(Color.parseColor("#515151"))
            }
        }
        // The text is set after the styling for both states, so selected and unselected rows show
        // the same label name.
        helper.setText(R.id.tv_labe, item?.name)
    }
}
