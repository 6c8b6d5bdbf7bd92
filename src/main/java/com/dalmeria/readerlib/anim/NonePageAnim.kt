/*
 * Page turn with no animation: both the static and the moving frames draw one full bitmap at the
 * origin, so the page swaps at once.
 */
package com.dalmeria.readerlib.anim

import android.graphics.Canvas
import android.view.View

class NonePageAnim(screenWidth: Int, screenHeight: Int, view: View, listener: PageAnimation.OnPageChangeListener) :
    HorizonPageAnim(screenWidth, screenHeight, view, listener) {
    /**
     * There are no frames to run, so starting the animation does nothing.
     */
    override fun startAnim() {}
    override fun drawStatic(canvas: Canvas) {
        if (isCancel) {
            canvas.drawBitmap(mCurBitmap, 0f, 0f, null)
        } else {
            canvas.drawBitmap(mNextBitmap, 0f, 0f, null)
        }
    }

    override fun drawMove(canvas: Canvas) {
        if (isCancel) {
            canvas.drawBitmap(mCurBitmap, 0f, 0f, null)
        } else {
            canvas.drawBitmap(mNextBitmap, 0f, 0f, null)
        }
    }
}
