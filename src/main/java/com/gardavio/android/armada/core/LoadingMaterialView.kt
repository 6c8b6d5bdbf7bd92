/*
 * Shows the native material's image twice in a RelativeLayout, as two centred, white-framed copies
 * tilted eight degrees in opposite directions. The container's layout listener feeds its width
 * into setSize, which derives the image size and re-applies centred layout params on the main
 * thread. render styles both views and asks the material to load its image into each. isReady
 * always answers true.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.impl.AdContainer

class LoadingMaterialView(private val mContext: Context, private val mAds: NativeMaterial) : AdContainer {

    private val container = RelativeLayout(mContext)

    private val leftLoadingView: ArmadaLoadingView
    private val rightLoadingView: ArmadaLoadingView

    /**
     * Last width applied; setSize returns early on a repeat, so layout passes with an unchanged
     * width do not repost params.
     */
    private var size = 0

    private var contentWidth = 0
    private var contentHeight = 0

    init {
        // Only the width is used; the container's height does not affect the image size.
        container.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = right - left
            setSize(width)
        }

        leftLoadingView = ArmadaLoadingView(mContext)
        rightLoadingView = ArmadaLoadingView(mContext)

        //Both loading views are stacked in the container
        container.addView(leftLoadingView)
        container.addView(rightLoadingView)
    }

    override fun getView(): View {
        return container
    }

    override fun isReady(): Boolean {
        return true
    }

    fun setSize(size: Int) {
        if (this.size == size) {
            return
        }

        this.size = size

        // Example: a container 500 px wide gives images of 400 × 200 px.
        this.contentWidth = (size * 0.8).toInt()
        this.contentHeight = (contentWidth * 0.5).toInt()

        centerLoadingView(leftLoadingView)
        centerLoadingView(rightLoadingView)
    }

    override fun render() {
        setupLoadingView(leftLoadingView, -8f)
        setupLoadingView(rightLoadingView, 8f)
    }

    /**
     * Style a tilted loading view and load the material picture into it
     */
    private fun setupLoadingView(view: ImageView, rotation: Float) {
        centerLoadingView(view)
        view.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        view.rotation = rotation
        view.setBackgroundColor(Color.WHITE)
        val padding = mContext.resources.getDimensionPixelSize(R.dimen.album_media_padding)
        view.setPadding(padding, padding, padding, padding)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.cropToPadding = true
        }
        mAds.loadImage(view)
    }

    private fun centerLoadingView(view: ImageView) {
        // The cast holds because addView without params gives each child
        // RelativeLayout.LayoutParams. Before the first layout, both sizes are still 0.
        val params = view.layoutParams as RelativeLayout.LayoutParams
        params.width = contentWidth
        params.height = contentHeight
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Posting applies the params on the main thread whichever thread called, and reassigning
        // them makes the view lay out again.
        mainHandler.post { view.layoutParams = params }
    }

    private companion object {
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
