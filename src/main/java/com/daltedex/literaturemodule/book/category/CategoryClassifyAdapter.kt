/*
 * Feeds Category items to a TagFlowLayout by inflating one grey TextView per category that shows
 * its name. While creating views, it tells the owning CategoryClassifyView which position has the
 * preselected id.
 */
package com.daltedex.literaturemodule.book.category

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.flowlayout.FlowLayout
import com.daltedex.literaturemodule.view.flowlayout.TagAdapter
import com.daltedex.literaturemodule.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.layouy_category_class.view.*

class CategoryClassifyAdapter(private val layout: TagFlowLayout, list: List<Category>, private val view:CategoryClassifyView,private val integer: Int?,list1:List<Category>) : TagAdapter<Category>(list) {

    override fun createItemView(parent: FlowLayout, position: Int, t: Category): View? {
        val v:TextView = LayoutInflater.from(layout.context).inflate(R.layout.category_item_grey_view, layout.category_classi_layout, false) as TextView
        // The match is found only as item views are created, so the owner learns the selected
        // position only after the flow layout builds its views, and a null id selects nothing.
        integer?.let {
            if(it == t.BclassificationId)
              view.setSelectedPosition(position)
        }
        v.text = t.Bclassification
        return v
    }
}
