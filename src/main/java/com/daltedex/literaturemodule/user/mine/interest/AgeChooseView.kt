/*
 * Inflates a layout of seven age buttons and acts as the single click listener for all of them, so
 * that only one button is highlighted at a time. Each click first puts the previously selected
 * TextView back to the dark text color and the unselected background. It then stores a number and
 * a range label for the clicked button and highlights that button. Callers read the choice through
 * getAge and getUsage, which return -1 and "null" until the first click.
 */
package com.daltedex.literaturemodule.user.mine.interest

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import kotlinx.android.synthetic.main.view_age_choose.view.*

class AgeChooseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?=null,
    defStyleAttr: Int=0
):ConstraintLayout(context,attrs,defStyleAttr),View.OnClickListener{

    // The inflate call must come first, because the synthetic properties such as age18 find their
    // views among the children that this call adds.
    init {
        View.inflate(context, R.layout.view_age_choose,this)
        age18.setOnClickListener(this)
        age24.setOnClickListener(this)
        age34.setOnClickListener(this)
        age44.setOnClickListener(this)
        age54.setOnClickListener(this)
        age64.setOnClickListener(this)
        age65.setOnClickListener(this)
    }

    // Remembers the highlighted button so the next click can undo its highlight; it stays null
    // until the first click.
    private var selectedView:TextView ?= null
    // Holds the upper bound of the chosen bracket, for example 44 for "35-44"; the first and last
    // buttons store their edge values 18 and 65.
    private var age:Int = -1
    private var usage = "null"

    fun getAge()= age
    fun getUsage()= usage

    override fun onClick(v: View?) {
        selectedView?.setTextColor(Color.parseColor("#1A1A1A"))
        selectedView?.setBackgroundResource(R.drawable.shape_age_unselected)
        // An id that matches no branch leaves selectedView unchanged, so the lines below highlight
        // the previous choice again.
        when(v?.id){
            R.id.age18->{
                age = 18
                usage = "18-"
                selectedView = age18
            }
            R.id.age24->{
                age = 24
                usage = "18-24"
                selectedView = age24
            }
            R.id.age34->{
                age = 34
                usage = "25-34"
                selectedView = age34
            }
            R.id.age44->{
                age = 44
                usage = "35-44"
                selectedView = age44
            }
            R.id.age54->{
                age = 54
                usage = "45-54"
                selectedView = age54
            }
            R.id.age64->{
                age = 64
                usage = "55-64"
                selectedView = age64
            }
            R.id.age65->{
                age = 65
                usage = "65+"
                selectedView = age65
            }
        }
        // For example, clicking age24 and then age34 turns age24 back to #1A1A1A on the unselected
        // shape, and turns age34 white on the selected shape.
        selectedView?.setTextColor(Color.WHITE)
        selectedView?.setBackgroundResource(R.drawable.shape_age_selected)
    }
}
