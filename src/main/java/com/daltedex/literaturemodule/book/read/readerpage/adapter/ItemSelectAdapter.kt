/*
 * Option list adapter that marks the entry whose value equals selectedValue with a check icon and
 * an accent name colour. Each row shows its description only when one is present. In night mode or
 * any style other than WHITE, the icon, text and divider are then recoloured from ReaderSettings.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.DrawableUtils

class ItemSelectAdapter(context: Context, list: List<KeyValue?>) : BaseQuickAdapter<KeyValue?, BaseViewHolder>(R.layout.layout_option_item_select, list) {
    private var selectedValue: String? = null
    /**
     * Redraws every row, so only the newly matching value shows as selected.
     */
    fun setSelectedValue(selectedValue: String?) {
        this.selectedValue = selectedValue
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: KeyValue?) {
        val iv = helper.getView<ImageView>(R.id.iv_select)
        val tvName = helper.getView<TextView>(R.id.tv_name)
        val tvDesc = helper.getView<TextView>(R.id.tv_desc)
        val divider = helper.getView<View>(R.id.divider)
        item?.let {
            // TextUtils.equals treats two nulls as equal, so with no selection an item with a null
            // value appears selected.
            if (TextUtils.equals(selectedValue, item.value)) {
                iv.visibility = View.VISIBLE
                tvName.setTextColor(Color.parseColor("#FF2D97FE"))
            } else {
                iv.visibility = View.GONE
                tvName.setTextColor(Color.parseColor("#99000000"))
            }
            tvName.text = item.value

            if (!TextUtils.isEmpty(item.desc)) {
                tvDesc.visibility = View.VISIBLE
                tvDesc.text = item.desc
            } else {
                tvDesc.visibility = View.GONE
            }
            // These branches set the name colour again, so in night mode and non-white styles the
            // selection shows only through the check icon's visibility. In the WHITE style during
            // the day, the icon keeps its untinted drawable.
            if (ReaderSettings.getInstance().isNightMode){
                iv.setImageDrawable(ResUtils.getDrawable(R.drawable.icon_read_select)?.let {
                    DrawableUtils.tint(it, ResUtils.getColor(R.color.read_black_01))

                })
                tvName.setTextColor(ResUtils.getColor(R.color.read_black_01))
                tvDesc.setTextColor(ResUtils.getColor(R.color.read_black_05))
                divider.setBackgroundColor(ResUtils.getColor(R.color.read_black_22))
            }else if (ReaderSettings.getInstance().pageStyle!=PageStyle.WHITE){
                iv.setImageDrawable(ResUtils.getDrawable(R.drawable.icon_read_select)?.let {DrawableUtils.tint(it,
                    ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color12))})
                tvName.setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color12))
                tvDesc.setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color12))
                divider.setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color10))
            }
        }

    }
}
