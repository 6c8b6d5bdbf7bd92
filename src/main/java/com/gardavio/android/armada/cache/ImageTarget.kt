/*
 * Binds one image URL to an ImageView for a NativeMaterial and holds the view only weakly, so a
 * pending load does not keep the view alive. ImageTargetRegistry creates and drops these targets,
 * and ImageCacheManager is handed each one to load or cancel. showBitmap puts a finished bitmap on
 * screen, and release clears the view and cancels the load.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.NativeMaterial
import java.lang.ref.WeakReference

open class ImageTarget(
        val ad: NativeMaterial, imageView: ImageView,
        val url: String,
        val imageType: MaterialImageType
) :View.OnAttachStateChangeListener{
    /**
     * Once the view is collected, imageView reads null and every call that uses it is skipped.
     */
    val imageViewRef: WeakReference<ImageView> = WeakReference(imageView)

    val imageView: ImageView? get() = imageViewRef.get()

     init {
        findActivity(imageView)?.hashCode()
        imageView.addOnAttachStateChangeListener(this)
    }

    /**
     * Returning true tells the registry to drop this target, and a subclass can return false to
     * stay registered. If the view is already gone, only the cancel runs.
     */
    open fun release(): Boolean {
        imageView?.apply {
            setImageBitmap(null)
            removeOnAttachStateChangeListener(this@ImageTarget)
        }
        ImageCacheManager.getInstance().cancel(this)
        return true
    }

    override fun onViewAttachedToWindow(v: View) {
        findActivity(v)?.hashCode()
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Targets are released by ImageTargetRegistry, not on detach
    }

    open fun showBitmap(bitmap: Bitmap) {
        // Posting to the main looper lets any thread deliver a bitmap. The weak reference is read
        // when the post runs, so a view collected in the meantime gets nothing.
        Handler(Looper.getMainLooper()).post {
            imageViewRef.get()?.also { v ->
                v.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Walks up the parents until it finds a view whose context is an Activity, and returns null at
     * the top of the tree.
     */
    private fun findActivity(v: View): Activity? {
        val context = v.context
        return when {
            context is Activity -> context
            v.parent is View -> findActivity(v.parent as View)
            else -> null
        }
    }

}
