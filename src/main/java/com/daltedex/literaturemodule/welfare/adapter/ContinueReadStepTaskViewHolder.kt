/*
 * Holds the step-task row views, looked up by id once when the holder is created, so
 * ContinueReadStepTaskAdapter can bind them directly; all are declared non-null.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class ContinueReadStepTaskViewHolder(view: View) : BaseViewHolder(view) {
    val rootLayout: ConstraintLayout = view.findViewById(R.id.root)
    val title: TextView = view.findViewById(R.id.tv_title)
    val subTitle: TextView = view.findViewById(R.id.tv_sub_title)
    val action: TextView = view.findViewById(R.id.tv_action)
    val coins: TextView = view.findViewById(R.id.tv_coins)
}
