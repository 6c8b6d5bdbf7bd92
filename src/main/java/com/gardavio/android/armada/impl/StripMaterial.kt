/*
 * Base for a native ad's content: subclasses give the texts, icon and cover URLs, a render check
 * and recycle. createStyle, onViewReady and bindMaterialView default to no style, no action and
 * the unchanged material view.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.view.View

abstract class StripMaterial : AdStrategy() {

  abstract fun canRender(context: Context, container: View): Boolean

  open val aspectRatio: Float
    get() = 0.5233333f

  abstract val label: String?

  abstract val description: String?

  abstract val callToAction: String?

  open fun createStyle(context: Context): AdContainer? = null

  open fun onViewReady(view: View) {
  }

  open fun bindMaterialView(
    materialView: View,
    labelView: View?,
    descView: View?,
    ctaView: View?,
    iconView: View?,
    imageView: View?
  ): View = materialView

  abstract val iconUrl: String?

  abstract val coverUrl: String?

  abstract fun recycle()
}
