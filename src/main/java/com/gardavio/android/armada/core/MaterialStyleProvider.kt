/*
 * Supplies a fixed material view style from the given context's resources. It gives a white
 * background, a tag background for icons and a CTA background for the pressed state. There is no
 * title or description drawable, no rounding and zero top padding.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.MaterialViewStyle

class MaterialStyleProvider(context: Context) : MaterialViewStyle {

    /**
     * Only the resources are kept, not the context itself.
     */
    private val resources: Resources = context.resources

    override fun getBackground(): Drawable {
        return resources.getDrawable(R.drawable.white_material_bg)
    }

    override fun getTitleColor(): Drawable? {
        return null
    }

    override fun getDescColor(): Drawable? {
        return null
    }

    override fun getPaddingLeft(): Int {
        return resources.getColor(R.color.white_ad_cta_color)
    }

    override fun getPaddingTop(): Int {
        return 0
    }

    override fun getPaddingRight(): Int {
        return resources.getColor(R.color.white_ad_text_color)
    }

    override fun getPaddingBottom(): Int {
        return resources.getColor(R.color.white_ad_description_color)
    }

    override fun isRounded(): Boolean {
        return false
    }

    override fun getCornerRadius(): Int {
        return resources.getColor(R.color.material_tag_text_color)
    }

    override fun getIconBackground(): Drawable {
        return resources.getDrawable(R.drawable.material_tag_bg)
    }

    override fun getPressedBackground(): Drawable {
        return resources.getDrawable(R.drawable.white_material_cta_bg)
    }
}
