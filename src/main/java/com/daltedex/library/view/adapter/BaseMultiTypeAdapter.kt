package com.daltedex.library.view.adapter

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

/** A multi-type list adapter under the names the app's lists use: one binder per item class, items replaced whole. */
open class BaseMultiTypeAdapter : MultiTypeAdapter() {
    fun <T> registerBinder(clazz: Class<out T>, binder: ItemViewBinder<T, *>) = register(clazz, binder)

    /** Replaces the items; callers notify the list themselves. */
    fun updateItems(items: List<*>) = setItems(items)
}
