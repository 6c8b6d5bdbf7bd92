/*
 * Keeps its own list of wrapped items and shows each one through a ChoiceViewHolder. setData
 * replaces the whole list and redraws every row. The kind of each item picks its view type, and
 * only the Choice kind maps to a type that onCreateViewHolder can build.
 */
package com.daltedex.literaturemodule.book.store.choice

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class ChoiceAdapter : RecyclerView.Adapter<BaseViewHolder<DataWrapper>>() {
    private var items: MutableList<DataWrapper> = ArrayList()

    fun setData(datas: List<DataWrapper>) {
        items.clear()
        // The items are copied into the adapter's own list, so the caller's list can change later
        // without changing the rows. For example, passing three Choice wrappers makes getItemCount
        // return 3.
        items .addAll(datas)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Choice gives type 0. Any other kind gives 1, which reaches the exception in
        // onCreateViewHolder.
        return when (items[position].kind) {
            DataWrapperKind.Choice -> 0
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<DataWrapper> {
        val inflater = LayoutInflater.from(parent.context)
        var holder: BaseViewHolder<DataWrapper>? = null
        holder = when (viewType) {
            0 -> {
                ChoiceViewHolder(inflater.inflate(R.layout.choice_list_item_holder, parent, false))
            }
            else -> {
                throw IllegalArgumentException("wrong holder type !!!")
            }
        }
        return holder as BaseViewHolder<DataWrapper>
    }

    override fun onBindViewHolder(holder: BaseViewHolder<DataWrapper>, position: Int) {
        holder.bindData(items[position])
    }
}
