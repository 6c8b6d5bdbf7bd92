package com.daltedex.library.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 元素对象 [T] 只负责存储及绑定，各个View及事件由对应的 [ItemDelegate] 执行。
 * A delegate proxy the process of [RecyclerView.onCreateViewHolder] and [RecyclerView.onBindViewHolder]
 */
abstract class ItemDelegate<T, VH : RecyclerView.ViewHolder> {

    /**
     * A lifecycle callback when the delegate has been attached to the adapter.
     */
    open fun onAttached() {}

    /**
     * A lifecycle callback when the delegate has been detached from the adapter.
     */
    abstract fun onDetachedFromAdapter()

    /**
     * 新建一个ViewHolder并返回
     * @return a new and fully initialized view holder.
     */
    abstract fun createViewHolder(context: Context, parent: ViewGroup): VH

    /**
     * 绑定一个ViewHolder
     * this is where you should bind the item to your holder
     */
    abstract fun bindViewHolder(holder: VH, item: T, position: Int)

    /**
     * ViewHolder被回收了，资源可以解绑或回收
     * called if a view holder was recycled
     * this is where you can unbind listeners or recycle resource
     */
    open fun onViewRecycled(holder: VH) {}

    /**
     * 当ViewHolder对用户可见时回调
     * called if the view holder is visible to the user.
     */
    open fun onViewAttached(holder: VH) {}

    /**
     * 当ViewHolder对用户不可见时回调
     * called if the view holder isn't visible to the user.
     */
    open fun onViewDetached(holder: VH) {}

    /**
     * Receive when the visibility changed.
     */
    open fun onVisibilityChanged(isVisible: Boolean) {}

    /**
     * adapter is about to be used, register any event listener to adapter or item here.
     * the paired callback is "onStop"
     */
    abstract fun onStart()

    final fun setItemListener(adapter: MultiTypeAdapter) {
    }

    /**
     * adapter is not used anymore, unregister event listener at adapter or item here. If listener
     * registered in "onStart" is weak reference, leave this method unimplemented
     * the paired callback is "onStart"
     */
    open fun onStop() {}

    /**
     * adapter is about to be destroyed, do some clean up
     */
    abstract fun onDestroyed()
}
