/*
 * A compound view for a book cover. It inflates a layout holding the cover image plus audio and
 * unlock-ticket badges, and reads two corner radii from XML once at construction. Cover URLs are
 * loaded through Glide with a 300 ms cross-fade and a shared placeholder/error drawable. The two
 * load methods differ only in how the corners of the image view are set.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import base.common.util.dimen.dpToPx
import app.util.json.DrawableUtil
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.daltedex.imageloader.module.GlideApp
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.JLCornerImgView
import com.daltedex.literaturemodule.R

class BookCoverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var coverRadius = 0
    private var coverLeftRadius = 0

    init {
        View.inflate(context, R.layout.view_book_cover, this)
        // Both radii are pixel sizes that default to 0 when they are not set in XML; the typed
        // array is recycled right after reading.
        context.obtainStyledAttributes(attrs, R.styleable.BookCoverView, defStyleAttr, 0).also {
            coverRadius = it.getDimensionPixelSize(R.styleable.BookCoverView_coverRadius, 0)
            coverLeftRadius = it.getDimensionPixelSize(R.styleable.BookCoverView_coverLeftRadius, 0)
            it.recycle()
        }
    }

    /**
     * 加载半圆角封面
     */
    fun loadHalfCornerCover(url: String?) {
        // A null or empty URL returns before the view is touched, leaving whatever image it
        // already shows.
        if (url.isNullOrEmpty()) {
            return
        }
        // Any Exception or OutOfMemoryError from the lookup or the Glide request is swallowed, so
        // callers never see a failed load.
        try {
            val ivCover = findViewById<JLCornerImgView>(R.id.ivCover)
            ivCover.setHalfCorner(coverRadius.toFloat(),coverLeftRadius.toFloat())
            val factory = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
            GlideApp.with(context).load(url).placeholder(R.drawable.bg_head_pic).error(R.drawable.bg_head_pic).transition(DrawableTransitionOptions.with(factory)).into(ivCover)
        } catch (e: OutOfMemoryError) {
        } catch (e: Exception) {
        }
    }

    fun setAudioIconVisible(visible: Boolean) {
        if (visible) {
            // The rounded background is built only on the first show and is kept afterwards.
            if (findViewById<AppCompatImageView>(R.id.ivAudio).background == null) {
                val color = ResUtils.getColor(R.color.black_transparency_900)
                val rightRadius = 6.dpToPx().toFloat()
                // A negative radius is clamped to 0. The array puts 6 dp in its first two entries
                // and the cover radius in entries five and six, and leaves the rest at 0.
                val leftRadius = coverRadius.coerceAtLeast(0).toFloat()
                findViewById<AppCompatImageView>(R.id.ivAudio).background = DrawableUtil.createCornerDrawable(color, floatArrayOf(rightRadius, rightRadius, 0f, 0f, leftRadius, leftRadius, 0f, 0f))
            }
        }
        // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
        findViewById<AppCompatImageView>(R.id.ivAudio).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setUnlockTicketVisible(visible: Boolean) {
        findViewById<AppCompatImageView>(R.id.ivUnlockTicket).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun loadCover(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        try {
            val ivCover = findViewById<JLCornerImgView>(R.id.ivCover)
            // Uses one radius for every corner; coverLeftRadius only matters for the half-corner
            // load.
            ivCover.setCorner(coverRadius.toFloat())
            val factory = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
            GlideApp.with(context).load(url).placeholder(R.drawable.bg_head_pic).error(R.drawable.bg_head_pic).transition(DrawableTransitionOptions.with(factory)).into(ivCover)
        } catch (e: OutOfMemoryError) {
        } catch (e: Exception) {
        }
    }
}
