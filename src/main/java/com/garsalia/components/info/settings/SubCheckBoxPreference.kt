/*
 * A checkbox preference that indents its title and summary by the sub_preference_item_padding_left
 * dimension, leaving their top, right and bottom padding unchanged.
 */
package com.garsalia.components.info.settings

import android.content.Context
import android.preference.CheckBoxPreference
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.garsalia.components.info.R

class SubCheckBoxPreference : CheckBoxPreference {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onBindView(view: View) {
        // The default binding runs first, and the padding is then changed on top of it.
        super.onBindView(view)
        // Without a context or resources the method returns after the default binding, and the
        // padding stays as bound.
        val context = context ?: return
        val resources = context.resources ?: return
        val paddingLeft: Int = resources.getDimensionPixelSize(R.dimen.sub_preference_item_padding_left)

        val title = view.findViewById<TextView>(android.R.id.title)
        // setPadding sets an absolute left value, so binding the same view again does not add the
        // indent twice.
        title.setPadding(paddingLeft, title.paddingTop, title.paddingRight, title.paddingBottom)
        val summary = view.findViewById<TextView>(android.R.id.summary)
        summary.setPadding(paddingLeft, summary.paddingTop, summary.paddingRight, summary.paddingBottom)
    }
}
