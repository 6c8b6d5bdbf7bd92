/*
 * Shows a list of SettingItemBean rows, each inflated from holder_setting_item into a
 * SettingViewHolder that binds the bean at its position.
 */
package com.daltedex.literaturemodule.user.mine

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class SettingAdapter : RecyclerView.Adapter<BaseViewHolder<SettingItemBean>>() {

    private val items = mutableListOf<SettingItemBean>()

    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach it.
     * notifyDataSetChanged then rebinds every row, because the whole list may differ.
     */
    fun setItems(items: List<SettingItemBean>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<SettingItemBean> {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.holder_setting_item, parent, false)

        return SettingViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<SettingItemBean>, position: Int) {
        holder.bindData(items[position])
    }
}
