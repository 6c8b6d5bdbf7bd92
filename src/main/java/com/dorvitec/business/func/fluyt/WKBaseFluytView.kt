/*
 * ArmadaViewCompat that carries a BorderDelegate, created on first access and reused afterwards,
 * so the padding and margin records it takes on the first render survive every later render of
 * this view.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet

import com.gardavio.android.armada.compat.ArmadaViewCompat

class WKBaseFluytView : ArmadaViewCompat {
    private var cachedBorderDelegate: BorderDelegate? = null
    val borderDelegate: BorderDelegate
        get() {
            if (cachedBorderDelegate == null) {
                cachedBorderDelegate = BorderDelegate()
            }
            return cachedBorderDelegate!!
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )
}
