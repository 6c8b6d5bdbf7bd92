/*
 * Single row of an audio popup list. bind sets the title, shows the check mark only when selected,
 * and hides the trailing spacer when hideSpace is true.
 */
package com.daltedex.literaturemodule.audio.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R

class AudioPopupItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_audio_popup_item, this)
    }

    fun bind(title: String, selected: Boolean, hideSpace: Boolean) {
        findViewById<ManropeRegularTextView>(R.id.itemTitle).text = title
        findViewById<AppCompatImageView>(R.id.itemSelected).visibility = if (selected) View.VISIBLE else View.GONE
        findViewById<View>(R.id.itemSpace).visibility = if (hideSpace) View.GONE else View.VISIBLE
    }
}
