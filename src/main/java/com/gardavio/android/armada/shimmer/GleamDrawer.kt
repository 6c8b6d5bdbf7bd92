/*
 * Keeps the shimmer gradient and its horizontal offset for one view and writes them into a Paint
 * shared with that view. prepare must run once the view has a size, since the gradient spans the
 * view height; updateShader then runs before each draw to attach or drop the shader and apply the
 * offset.
 */
package com.gardavio.android.armada.shimmer

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

class GleamDrawer(private val view: View, private val paint: Paint) {

    companion object {
        private val highlightColor = -0x77000001
        private val edgeColor = 0x11ffffff

    }

    private var gradient: LinearGradient? = null

    var translateX: Float = 0f
        set(value) {
            field = value
            view.invalidate()
        }

    var isShimmering: Boolean = false

    private val matrix = Matrix()
    private var isSetupDone = false

    private var animationCallback: AnimationSetupCallback? = null

    fun updateShader() {
        if (isShimmering) {
            if (paint.shader == null) {
                paint.shader = gradient
            }
            // The shader moves by twice the stored offset, so an X of 50 shifts the gradient 100
            // pixels.
            matrix.setTranslate(2f * translateX, 0f)
            gradient?.setLocalMatrix(matrix)
        } else {
            paint.shader = null
        }
    }

    fun prepare() {
        createGradient()
        // The setup callback fires on the first prepare only; later size changes rebuild the
        // gradient without calling it again.
        if (!isSetupDone) {
            isSetupDone = true
            animationCallback?.onSetup(view)
        }
    }

    private fun createGradient() {
        // Runs diagonally from (-height, 0) to (0, height), with the edge colour at both ends and
        // the highlight in the middle; CLAMP fills everything past the ends with the edge colour.
        gradient = LinearGradient(
                -view.height.toFloat(), 0f, 0f, view.height.toFloat(),
                intArrayOf(edgeColor, highlightColor, edgeColor),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP)
        paint.shader = gradient
    }

    fun setAnimationSetupCallback(callback: AnimationSetupCallback) {
        this.animationCallback = callback
    }

    interface AnimationSetupCallback {
        fun onSetup(gleamContainer: View)
    }
}
