/*
 * Lists OngoingPlan items in the ongoing_plan_item layout. Each item is handed to
 * MyViewHolder.bindPlan, and each newly created row gets a fixed width.
 */
package com.daltedex.literaturemodule.book.read.finish.adapter

import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.OngoingPlan
import app.util.dimen.DimenUtils

class OngoingPlanAdapter : BaseQuickAdapter<OngoingPlan, MyViewHolder>(R.layout.ongoing_plan_item) {
    private var itemWidth = DimenUtils.dpToPx(104)
    /**
     * Only holders created after this call get the new width, and rows already built keep theirs,
     * because the width is applied in onCreateDefViewHolder and not in convert.
     */
    fun setItemWidth(width: Int) {
        itemWidth = width
    }

    override fun convert(helper: MyViewHolder, item: OngoingPlan?) {
        item ?: return
        helper.run {
            bindPlan(item)
        }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
        val holder = super.onCreateDefViewHolder(parent, viewType)
        holder.itemView.run {
            val layoutParams = holder.itemView.layoutParams.apply {
                width = itemWidth
            }
            this.layoutParams = layoutParams
        }
        return holder
    }
}
