/*
 * Overlay panel that shows category tags in a flow layout inside an expandable container.
 * setCategoryData installs the adapter, routes tag clicks to the ClassifyClickListener, and
 * measures the tags to size the container before collapsing it. hide fades the panel out,
 * collapses the container, sets the panel to GONE after the fade and then calls the listener's
 * close.
 */
package com.daltedex.literaturemodule.book.category

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.layouy_category_class.view.*

class CategoryClassifyView @JvmOverloads constructor(context: Context, set: AttributeSet?) : FrameLayout(context, set) {

    init {
        View.inflate(context, R.layout.layouy_category_class, this)
        setBackgroundColor(ResUtils.getColor(R.color.black_transparency_250))
        // Any click on the root layout closes the panel through hide, so the listener's close runs
        // as well.
        fl_root.setOnClickListener {
            hide()
        }
    }

    //初始化 fl
    fun setCategoryData(datas: List<Category>,integer: Int? = null) {
        val adapter = CategoryClassifyAdapter(category_classi_layout, datas,this,integer,datas)
        category_classi_layout.adapter = adapter
        // Passes whatever selectedPosition holds at this moment, which stays -1 until the adapter
        // has created the view of a matching category.
        category_classi_layout.setPositionChecked(selectedPosition)
        category_classi_layout.setOnTagClickListener(TagFlowLayout.OnTagClickListener { view, position, parent ->
            classifyClick?.let {
                // A null category name reaches the listener as an empty string, and the id is
                // taken from the same list index as the clicked tag.
                it.onClassifySelected(position,datas[position].Bclassification ?: "",datas[position].BclassificationId)
            }
            true
        })

        category_classi_layout.post {
            // Unspecified specs let the tags report their full natural height, which becomes the
            // container's height before it is set collapsed, and the post defers this until the
            // layout has run.
            val widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            val heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            category_classi_layout.measure(widthMeasureSpec, heightMeasureSpec)
            val flHeight: Int = category_classi_layout.measuredHeight
            rl_expand.setHeight(flHeight)
            rl_expand.isExpanded = false
        }

    }


    private var classifyClick: ClassifyClickListener? = null

    interface ClassifyClickListener {
        fun onClassifySelected(position: Int, name: String,id: Int)
        fun close()
    }

    fun setClassifyClick(click: ClassifyClickListener) {
        classifyClick = click
    }

    fun setSelectTag(position: Int) {
        category_classi_layout.setPositionChecked(position)
    }

    // -1 means no tag has matched the preselected id.
    private var selectedPosition = -1
    internal fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun hide() {
        val animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        animator.duration = 400
        animator.start()

        rl_expand.collapse()

        // The delay equals the 400 ms fade, so the panel goes GONE only once it is fully
        // transparent.
        HandlerUtils.getMainHandler().postDelayed({
            visibility = View.GONE
        }, 400)

        classifyClick?.let {
            it.close()
        }
    }


}
