package com.dalmeria.readerlib.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Region
import android.graphics.Shader
import android.os.Build
import android.view.View

/**
 * Paper-like turn: a corner of the page (or its whole right edge) is lifted and folded over.
 * The page corner C follows the finger to T; the fold line is the perpendicular bisector of C-T.
 * The part of the turning page on C's side of the fold is lifted: the page below shows there and
 * the lifted part is drawn mirrored across the fold as the back of the paper, paler, with a
 * shadow along the fold.
 *
 * Going forward the current page turns over the next one, starting from the corner nearest to
 * where the finger went down (the top or bottom third) or from the whole edge (the middle third).
 * Going back the previous page is laid down again over the current one, edge first.
 */
open class SimulationPageAnim(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
    HorizonPageAnim(screenWidth, screenHeight, view, listener) {

    /** Corner that follows the finger; its y is 0 or the page height, or -1 for a straight fold. */
    private var mCornerY = -1f

    private val mFoldPath = Path()
    private val mMatrix = Matrix()
    private val mValues = FloatArray(9)
    private val mShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mBackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The back of the page: colours pulled halfway towards white.
        colorFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            0.5f, 0f, 0f, 0f, 127f,
            0f, 0.5f, 0f, 0f, 127f,
            0f, 0f, 0.5f, 0f, 127f,
            0f, 0f, 0f, 1f, 0f
        )))
    }

    /** Whether a forward turn may lift a corner; false gives a straight fold every time. */
    protected open val cornerTurn: Boolean = true

    override fun setDirection(direction: Direction) {
        super.setDirection(direction)
        mCornerY = if (direction == Direction.NEXT && cornerTurn) {
            when {
                mStartY < mViewHeight / 3f -> 0f
                mStartY > mViewHeight * 2 / 3f -> mViewHeight.toFloat()
                else -> -1f
            }
        } else -1f
    }

    override fun animTarget(): PointF {
        // The raw touch point is mapped onto T (see foldPoint): forward T goes from C to one page
        // width past the left edge, back it goes from there to C.
        return when {
            mDirection == Direction.NEXT && isCancel -> PointF(mStartX, mStartY)
            mDirection == Direction.NEXT -> PointF(mStartX - 2 * mViewWidth, mStartY)
            isCancel -> PointF(mStartX, mStartY)
            else -> PointF(mStartX + mViewWidth, mStartY)
        }
    }

    /** T, the point the lifted corner is at. */
    private fun foldPoint(): PointF {
        val width = mViewWidth.toFloat()
        return if (mDirection == Direction.NEXT) {
            val tx = (width + mTouchX - mStartX).coerceIn(-width, width)
            val ty = if (mCornerY < 0) mViewHeight.toFloat() else mCornerY + mTouchY - mStartY
            PointF(tx, ty)
        } else {
            val d = (mTouchX - mStartX).coerceIn(0f, width)
            PointF(-width + 2 * d, mViewHeight.toFloat())
        }
    }

    override fun drawStatic(canvas: Canvas) {
        canvas.drawBitmap(if (isCancel) mCurBitmap else mNextBitmap, 0f, 0f, null)
    }

    override fun drawMove(canvas: Canvas) {
        if (mDirection == Direction.NEXT) {
            drawFold(canvas, mCurBitmap, mNextBitmap, foldPoint())
        } else {
            drawFold(canvas, mNextBitmap, mCurBitmap, foldPoint())
        }
    }

    private fun drawFold(canvas: Canvas, turning: Bitmap, below: Bitmap, t: PointF) {
        val cx = mViewWidth.toFloat()
        val cy = if (mCornerY < 0) t.y else mCornerY
        // n: unit vector from T to C, normal of the fold line.
        var nx = cx - t.x
        var ny = cy - t.y
        val len = Math.hypot(nx.toDouble(), ny.toDouble()).toFloat()
        if (len < 1f) {
            canvas.drawBitmap(turning, 0f, 0f, null)
            return
        }
        nx /= len
        ny /= len
        val mx = (cx + t.x) / 2
        val my = (cy + t.y) / 2
        // Half-plane on C's side of the fold line, as a large quad.
        val big = 3f * (mViewWidth + mViewHeight)
        val ux = -ny
        val uy = nx
        mFoldPath.reset()
        mFoldPath.moveTo(mx + ux * big, my + uy * big)
        mFoldPath.lineTo(mx - ux * big, my - uy * big)
        mFoldPath.lineTo(mx - ux * big + nx * big, my - uy * big + ny * big)
        mFoldPath.lineTo(mx + ux * big + nx * big, my + uy * big + ny * big)
        mFoldPath.close()

        // The part of the turning page that stays flat.
        canvas.save()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(mFoldPath)
        } else {
            @Suppress("DEPRECATION")
            canvas.clipPath(mFoldPath, Region.Op.DIFFERENCE)
        }
        canvas.drawBitmap(turning, 0f, 0f, null)
        canvas.restore()

        // The page below, uncovered where the turning page is lifted, shaded near the fold.
        canvas.save()
        canvas.clipPath(mFoldPath)
        canvas.drawBitmap(below, 0f, 0f, null)
        mShadowPaint.shader = LinearGradient(mx, my, mx + nx * 40, my + ny * 40,
            0x66000000, 0x00000000, Shader.TileMode.CLAMP)
        canvas.drawPaint(mShadowPaint)
        canvas.restore()

        // The lifted part mirrored across the fold line: the back of the page.
        val a = ux * ux - uy * uy
        val b = 2 * ux * uy
        mValues[0] = a
        mValues[1] = b
        mValues[2] = mx - a * mx - b * my
        mValues[3] = b
        mValues[4] = -a
        mValues[5] = my - b * mx + a * my
        mValues[6] = 0f
        mValues[7] = 0f
        mValues[8] = 1f
        mMatrix.setValues(mValues)
        canvas.save()
        canvas.concat(mMatrix)
        canvas.clipRect(0f, 0f, mViewWidth.toFloat(), mViewHeight.toFloat())
        canvas.clipPath(mFoldPath)
        canvas.drawBitmap(turning, 0f, 0f, mBackPaint)
        mShadowPaint.shader = LinearGradient(mx, my, mx + nx * 25, my + ny * 25,
            0x44000000, 0x00000000, Shader.TileMode.CLAMP)
        canvas.drawPaint(mShadowPaint)
        canvas.restore()
    }
}
