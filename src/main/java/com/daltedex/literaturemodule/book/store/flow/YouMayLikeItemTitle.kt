/*
 * A store-flow header row that inflates its own layout once at construction, and bind fills it
 * from a FlowTagItem by showing the classification text and toggling the fire icon.
 */
package com.daltedex.literaturemodule.book.store.flow

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.FlowTagItem
import kotlinx.android.synthetic.main.item_you_may_like_title.view.*

@SuppressLint("ViewConstructor")
internal class YouMayLikeItemTitle(context: Context): ConstraintLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_you_may_like_title, this)
    }

    fun bind(item: FlowTagItem) {
        tv_title.text = item.classification
        // isHot is nullable, and null counts as not hot.
        iv_fire.visibility = if (item.isHot == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
