/*
 * Inflates a layout with three gender rows and listens to clicks on all of them, moving a check
 * icon to the row that was clicked. The clicked view and the icon are different views: a click on
 * genderMale marks chooseMale. Each click stores a numeric code and a text label, which getGender
 * and getUsage return; before any click these are -1 and "null".
 */
package com.daltedex.literaturemodule.user.mine.interest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import kotlinx.android.synthetic.main.view_gender_choose.view.*

class GenderChooseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?=null,
    defStyleAttr: Int=0
):ConstraintLayout(context, attrs, defStyleAttr),View.OnClickListener{

    init {
        View.inflate(context,R.layout.view_gender_choose,this)
        genderMale.setOnClickListener(this)
        genderFemale.setOnClickListener(this)
        genderNon.setOnClickListener(this)

    }

    // Holds the icon of the currently chosen row so the next click can reset it; it is null until
    // the first click.
    private var selectedIcon: ImageView?=null
    private var gender: Int = -1
    private var usage = "null"

    fun getGender(): Int = gender
    fun getUsage() = usage

    override fun onClick(v: View?) {
        selectedIcon?.setImageResource(R.drawable.ic_gender_unselected)
        // An id that matches no branch keeps the previous icon, and the line after the when block
        // marks it again.
        when(v?.id){
            R.id.genderMale->{
                gender = 0
                usage = "male"
                selectedIcon = chooseMale
            }
            R.id.genderFemale->{
                gender = 1
                usage = "female"
                selectedIcon = chooseFemale
            }
            R.id.genderNon-> {
                gender = -1
                usage = "Nonbinary"
                selectedIcon = chooseNon
            }
        }
        selectedIcon?.setImageResource(R.drawable.ic_gender_select)
    }
}
