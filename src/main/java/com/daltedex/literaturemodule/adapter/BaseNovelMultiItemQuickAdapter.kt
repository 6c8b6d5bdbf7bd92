/*
 * Creates view holders for a multi-type list from its own view-type-to-layout table. Any type that
 * was never registered falls back to one default layout instead of failing.
 */
package com.daltedex.literaturemodule.adapter

import android.util.SparseIntArray
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.daltedex.literaturemodule.R

/**
 * 多类型适配器，未注册布局的类型使用默认布局
 */

abstract class BaseNovelMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: MutableList<T>?) : BaseMultiItemQuickAdapter<T, K>(data) {

  /**
   * Maps each registered view type to its layout resource; addItemType does not call super, so
   * only this table holds the registrations.
   */
  private val layoutTypes = SparseIntArray()

  private val defaultLayoutId = R.layout.layout_recyclerview_default_item

  /**
   * For example, if type 7 was never added, get returns defaultLayoutId.
   */
  private fun getLayoutId(viewType: Int): Int = layoutTypes.get(viewType, defaultLayoutId)

  override fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
    layoutTypes.put(type, layoutResId)
  }

  override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K {
    // Every holder is built from the layout looked up in the local table.
    return createBaseViewHolder(parent, getLayoutId(viewType))
  }
}
