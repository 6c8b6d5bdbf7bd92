/*
 * Wraps any payload with a type code that multi-type list adapters read through getItemType.
 */
package com.daltedex.literaturemodule.welfare.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

class WelfareMultiItem(val data : Any,val type : Int) : MultiItemEntity {

    override fun getItemType(): Int = type

}
