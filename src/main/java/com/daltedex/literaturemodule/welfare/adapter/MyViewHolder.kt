/*
 * Caches the check-in row views for CheckInItemAdapter. Each field is nullable, so an id missing
 * from the layout gives null and the adapter's safe calls skip it.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class MyViewHolder(itemView: View) : BaseViewHolder(itemView){
    val amount: TextView? = itemView.findViewById(R.id.tv_amount)
    val icon: AppCompatImageView? = itemView.findViewById(R.id.iv_icon)
    val day: TextView? = itemView.findViewById(R.id.tv_day)
    val banner: View? = itemView.findViewById(R.id.view_banner)
    val claim: TextView? = itemView.findViewById(R.id.tv_get)
}
