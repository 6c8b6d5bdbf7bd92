/*
 * Shows a list of mixed item types in a RecyclerView by sending each item to a delegate registered
 * for its class. getItemViewType turns an item into a registry index through resolveViewType.
 * onCreateViewHolder and every later callback read that index back, from viewType or from the
 * holder's itemViewType, so each one reaches the same delegate. Types must be registered with set,
 * addType or typeOf before any item of that class is bound. The lifecycle methods forward a call
 * to every registered delegate in registry order.
 */
package com.daltedex.library.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CheckResult
import androidx.recyclerview.widget.RecyclerView

/**
 * capacity is used only to size the default JLMutableTypes, so it has no effect when a types
 * registry is passed in.
 */
open class MultiTypeAdapter constructor(
    items: List<Any> = emptyList(),
    capacity: Int = 0,
    private val types: AdapterTypeRegistry = JLMutableTypes(capacity),
    private val trackViews :Boolean = false
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG: String = "JLMultiTypeAdapter_"
    }

    /**
     * Filled only when trackViews is true, with each created item view; destroy empties it.
     */
    private val trackedViews = mutableListOf<View>()

    /**
     * The setter only stores the list and does not notify RecyclerView, so the caller must trigger
     * the matching notify call after assigning.
     */
    open var items: List<Any> = items
        set(value) {
            field = value
        }

    open fun getTypes(): AdapterTypeRegistry {
        return this.types
    }

    fun destroy() {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onAttached()
        }
        trackedViews.clear()
    }

    fun resume() {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onStart()
        }
    }

    fun pause() {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onStop()
        }
    }

    fun release() {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onDetachedFromAdapter()
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * An item whose class is not registered makes resolveViewType throw here, before any holder is
     * created.
     */
    override fun getItemViewType(position: Int): Int {
        return resolveViewType(position, this.items[position])
    }

    fun start() {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onDestroyed()
        }
    }

    /**
     * An exception from binding is logged and not rethrown, so RecyclerView carries on with the
     * other rows.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {
            getDelegate(viewHolder).bindViewHolder(viewHolder, this.items[position], position)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e")
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Here viewType is a registry index, not a position: the value getItemViewType produced for
        // this item.
        return getTypes().getType<Any>(viewType).getDelegate().createViewHolder(
            viewGroup.context, viewGroup
        ).apply {
                // Views are added when created and never removed on recycle, so the list grows
                // with the number of holders created.
                if (isTrackViews()) {
                    trackedViews.add(this.itemView)
                }
            }
    }

    /**
     * Attach, detach and recycle all look up the delegate through the holder's itemViewType and
     * log failures in the same way.
     */
    override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
        try {
            getDelegate(viewHolder).onViewAttached(viewHolder)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e")
        }
    }

    override fun onViewDetachedFromWindow(viewHolder: RecyclerView.ViewHolder) {
        try {
            getDelegate(viewHolder).onViewDetached(viewHolder)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e")
        }
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        try {
            getDelegate(viewHolder).onViewRecycled(viewHolder)
        } catch (e: Exception) {
            Log.e(TAG, "error:$e")
        }
    }

    private fun unregisterType(clazz: Class<*>) {
        if (getTypes().containsType(clazz)) {
            Log.d(TAG, "unregisterAllTypes clazz:" + clazz.simpleName)
        }
    }

    open fun isTrackViews(): Boolean {
        return trackViews
    }

    /**
     * Lets a delegate be registered as adapter[Foo::class.java] = delegate, using the default
     * resolver.
     */
    operator fun <T> set(clazz: Class<T>, itemDelegate: ItemDelegate<T, *>) {
        unregisterType(clazz)
        addType(JLType(clazz, itemDelegate, DefaultItemTypeResolver()))
    }

    /**
     * The delegate is registered first and then handed this adapter as its item listener.
     */
    fun <T> addType(jLType: JLType<T>) {
        getTypes().register(jLType)
        jLType.getDelegate().setItemListener(this)
    }

    /**
     * Returns a factory bound to this adapter and class, so the returned value has to be used.
     */
    @CheckResult
    fun <T> typeOf(clazz: Class<T>): MultiEndpointFactory<T> {
        unregisterType(clazz)
        return MultiTypeRegistry(this, clazz)
    }

    /**
     * The unchecked cast holds only while itemViewType is a registry index whose delegate accepts
     * this holder's item.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getDelegate(viewHolder: RecyclerView.ViewHolder): ItemDelegate<Any, RecyclerView.ViewHolder> {
        return getTypes().getType<Any>(viewHolder.itemViewType).getDelegate() as ItemDelegate<Any, RecyclerView.ViewHolder>
    }

    // View type is the index of the item's registered class plus the linker's offset.
    @Throws(JLDelegateNotFoundException::class)
    fun resolveViewType(index: Int, item: Any): Int {
        var viewType = 0
        try {
            // For example, a class at registry index 2 whose resolver returns 0 gives view type 2,
            // and a return of 1 gives 3, the slot of the next registered type.
            val indexOfType = getTypes().indexOfType(item.javaClass)
            if (indexOfType != -1) {
                viewType = indexOfType + getTypes().getType<Any>(indexOfType).getLinker().resolveType(index, item)
            } else {
                // This throw is caught by the catch below and replaced by a new exception of the
                // same type, so callers always see JLDelegateNotFoundException.
                throw JLDelegateNotFoundException(item.javaClass)
            }
        } catch (e: Exception) {
            // An unregistered class, or a linker that finds no delegate, is an error, not a
            // reason to bind the item with the first registered delegate.
            throw JLDelegateNotFoundException(item.javaClass)
        }
        return viewType
    }

    /**
     * Forwards the flag to every registered delegate through onVisibilityChanged.
     */
    fun setAllAttached(isAttached: Boolean) {
        for (i in 0 until getTypes().getSize()) {
            val jLType = getTypes().getType<Any>(i)
            jLType.getDelegate().onVisibilityChanged(isAttached)
        }
    }

}
