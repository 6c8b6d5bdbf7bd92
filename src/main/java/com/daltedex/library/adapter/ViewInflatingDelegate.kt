/*
 * Base delegate that gets a LayoutInflater from the given Context and passes it to the subclass's
 * inflater-based createViewHolder. The Context overload is final, so subclasses implement only the
 * inflater version.
 */
package com.daltedex.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Include the [LayoutInflater] to ease the inflating process.
 */
abstract class ViewInflatingDelegate<T, VH : RecyclerView.ViewHolder> : ItemDelegate<T, VH>() {

    final override fun createViewHolder(context: Context, parent: ViewGroup): VH {
        val inflater = LayoutInflater.from(context)
        return createViewHolder(inflater, parent)
    }

    abstract fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH
}
