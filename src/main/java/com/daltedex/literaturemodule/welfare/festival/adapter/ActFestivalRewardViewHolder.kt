/*
 * Holds the views of one festival reward row, each looked up once by id when the holder is
 * created, so that ActFestivalRewardAdapter can set them on every bind.
 */
package com.daltedex.literaturemodule.welfare.festival.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class ActFestivalRewardViewHolder(view: View) : BaseViewHolder(view) {

    val rootLayout: ConstraintLayout = view.findViewById(R.id.root)
    val iconView: ImageView = view.findViewById(R.id.iv_icon)
    val titleView: TextView = view.findViewById(R.id.tv_title)
    val subtitleView: TextView = view.findViewById(R.id.tv_subtitle)
    val buttonView: TextView = view.findViewById(R.id.tv_btn)
    val tipsView: TextView = view.findViewById(R.id.tv_tips)
}
