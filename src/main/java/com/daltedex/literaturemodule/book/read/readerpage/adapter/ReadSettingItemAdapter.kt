/*
 * Adapter for reader setting choices. It bolds and checks the row whose value equals
 * selectedValue. The name colour and the icon tint always come from the current page style's
 * colorexp, with no night-mode branch.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.DrawableUtils

class ReadSettingItemAdapter(data: List<KeyValue>) :
    BaseQuickAdapter<KeyValue, BaseViewHolder>(R.layout.layout_read_setting_item_select, data) {

    private var selectedValue: String? = null

    /**
     * Rebinds all rows so the check mark and bold text move to the matching value.
     */
    fun setSelectedValue(value: String?) {
        selectedValue = value
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: KeyValue?) {
       item?.let {
           // Registers the row's content view for BaseQuickAdapter's child-click callback, so
           // clicks arrive through the adapter's item-child listener.
           holder.addOnClickListener(R.id.content)
           holder.setText(R.id.tv_name, item.value)
           // Kotlin == compares the strings by content and is null-safe.
           if (selectedValue == item.value){
               holder.getView<ImageView>(R.id.iv_select).visibility = View.VISIBLE
               // Fake bold comes from the paint, so it must be reset on the else branch when
               // recycled rows are rebound.
               holder.getView<TextView>(R.id.tv_name).paint.isFakeBoldText = true
           }else{
               holder.getView<ImageView>(R.id.iv_select).visibility = View.GONE
               holder.getView<TextView>(R.id.tv_name).paint.isFakeBoldText = false
           }
           holder.getView<TextView>(R.id.tv_name).setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().colorexp))
           DrawableUtils.tintImage(mContext, holder.getView<ImageView>(R.id.iv_select),  R.drawable.icon_read_select, ReaderSettings.getInstance().pageStyle.getPageColor().colorexp)
       }

    }

}
