package com.daltedex.literaturemodule.global.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Every hook is a no-op by default. Contravariant T lets a supertype holder take subtype data.
 */
open class BaseViewHolder<in T>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /** Binds an item; by default hands it to [bindData]. */
    open fun bind(data: T) {
        bindData(data)
    }

    open fun bindData(data: T) {

    }

    open fun bindDataWithPayloads(data: T, payload0: Any, payload1: Any) {

    }

    open fun bindDataWithPayload(data: T, payload: Any) {

    }

    open fun onBind() {
    }

    open fun onViewRecycled() {

    }

    open fun onViewDetached() {

    }
}
