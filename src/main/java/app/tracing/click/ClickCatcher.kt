package app.tracing.click

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * Feeds the app's view clicks to ClickTracer, the way the click aspect's around-advice did for
 * every OnClickListener: each activity's window is wrapped, and a tap that lifts on the clickable
 * view it went down on (the view whose click listener runs) is traced once the click has run.
 */
object ClickCatcher : Application.ActivityLifecycleCallbacks {

    private var installedIn: Application? = null

    @JvmStatic
    @Synchronized
    fun install(app: Application) {
        if (installedIn === app) return
        installedIn = app
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        val window = activity.window ?: return
        val callback = window.callback ?: return
        if (callback !is TapCallback) {
            window.callback = TapCallback(callback, window)
        }
    }

    private class TapCallback(private val origin: Window.Callback, private val window: Window) :
        Window.Callback by origin {
        private var downTarget: View? = null

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            val x = event.x.toInt()
            val y = event.y.toInt()
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                downTarget = findClickable(window.decorView, x, y)
            }
            val handled = origin.dispatchTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val target = downTarget
                downTarget = null
                if (target != null && target === findClickable(window.decorView, x, y)) {
                    ClickTracer.getInstance().trackView(target)
                }
            } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                downTarget = null
            }
            return handled
        }
    }

    /** The innermost visible view under the point that has a click listener. */
    @JvmStatic
    fun findClickable(view: View, x: Int, y: Int): View? {
        if (view.visibility != View.VISIBLE) return null
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                findClickable(view.getChildAt(i), x, y)?.let { return it }
            }
        }
        return if (view.isClickable && view.hasOnClickListeners()) view else null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
