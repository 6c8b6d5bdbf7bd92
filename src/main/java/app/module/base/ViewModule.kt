package app.module.base

import android.view.View
import android.view.ViewGroup

/**
 * The view half of a BaseModule.
 */
interface ViewModule<T> {
    fun setData(data: T)

    fun createView(parent: ViewGroup?): View?

    fun setVisibility(visibility: Int)
}
