/*
 * Shows debug modules in two overlay windows: a vertical panel at the top end holding each
 * module's view, and a small square indicator at the bottom start. setModules must run before
 * attachViews, because attachViews reads the list with !!; DebugUiService does this through
 * setController. attachViews and removeViews post their work to the main looper, so windows change
 * on the UI thread after the call returns. Tapping the indicator resets every module.
 * Long-pressing it hides or shows the panel and stops or starts the modules with it.
 */
package com.valtarel.tracker.debug.ui

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import app.module.base.BaseModule

/**
 * config.width is the panel width in dp, and config.backgroundColor tints both the panel and the
 * indicator; a colour of 0 leaves the panel background unset.
 */
class DebugUiController(
    private val context: Context,
    private val config: DebugActivityAspect.Style
) {
    /**
     * Null until attachViews builds the panel, and null again after removeViews.
     */
    private var layout: ViewGroup? = null
    private var indicator: View? = null
    private var modules: List<BaseModule<*>>? = null
    private val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Main-looper handler, so the window and view calls run on the UI thread whatever thread calls
     * in.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Removes each window only if it exists and then clears its field. A second call therefore
     * does nothing, and a later attachViews builds a new panel.
     */
    fun removeViews() {
        handler.post(object : Runnable {
            override fun run() {
                if (layout != null) {
                    windowManager.removeView(layout)
                    layout = null
                }
                if (indicator != null) {
                    windowManager.removeView(indicator)
                    indicator = null
                }
            }
        })
    }

    /**
     * Reuses an existing panel and builds one only when layout is null.
     */
    fun attachViews() {
        handler.post(object : Runnable {
            override fun run() {
                if (layout == null) {
                    layout = buildLayout()
                }
                for (module in modules!!) {
                    val view = module.createView(layout)
                    // Skips a view that already has a parent, since a View can belong to only one
                    // parent.
                    if (view?.parent == null) {
                        layout?.addView(view)
                    }
                    // The width is config.width dp converted to pixels, and the height wraps the
                    // module views.
                    val size: Int = context.dip2px(config.width)
                    val params = createLayoutParams(size)
                    windowManager.addView(layout, params)
                }
                showControlView()
            }
        })
    }

    fun setModules(modules: List<BaseModule<*>>) {
        this.modules = modules
    }

    fun getModules(): List<BaseModule<*>>? {
        return modules
    }

    /**
     * Vertical orientation stacks the module views one under another.
     */
    private fun buildLayout(): ViewGroup {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        if (config.backgroundColor != 0) {
            layout.setBackgroundColor(config.backgroundColor)
        }
        return layout
    }

    // Overlay window type accepted by the running platform version
    private fun getWindowType(): Int {
        // Uses TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT on API 25, and TYPE_TOAST
        // below that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            WindowManager.LayoutParams.TYPE_TOAST
        }
    }

    /**
     * Makes the indicator an 18 dp square. Its window lacks FLAG_NOT_TOUCHABLE, so unlike the
     * panel it receives the taps and long presses set here.
     */
    private fun showControlView() {
        indicator = View(context)
        indicator!!.setBackgroundColor(config.backgroundColor)
        val size = context.dip2px(18f)
        val params = createIndicatorParams(size, size)
        windowManager.addView(indicator, params)
        // A tap calls reset on every module and leaves the panel's visibility as it is.
        indicator!!.setOnClickListener {
            for (module in modules!!) {
                module.reset()
            }
        }
        // Long press toggles the module panel and starts or stops the modules with it
        indicator!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // Does nothing while layout is null, as after removeViews. Returning true still
                // consumes the long press, so no click fires after it.
                if (layout != null) {
                    if (layout!!.visibility == View.GONE) {
                        layout!!.visibility = View.VISIBLE
                        for (module in modules!!) {
                            module.start()
                        }
                    } else {
                        layout!!.visibility = View.GONE
                        for (module in modules!!) {
                            module.stop()
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 2.75 gives 18 × 2.75 + 0.5 = 50.0, which
     * becomes 50.
     */
    fun Context.dip2px(dipValue: Float): Int {
        val scale = this.resources.displayMetrics.density
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * FLAG_NOT_TOUCHABLE passes touches through to whatever lies below the panel.
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
     */
    private fun createLayoutParams(width: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        params.width = width
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.type = getWindowType()
        params.flags =
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.format = PixelFormat.TRANSLUCENT
        params.gravity = Gravity.TOP or Gravity.END
        return params
    }

    /**
     * Only FLAG_NOT_FOCUSABLE is set, so this small window takes touches while key input stays
     * with the app below.
     */
    private fun createIndicatorParams(w: Int, h: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        params.width = w
        params.height = h
        params.type = getWindowType()
        params.format = PixelFormat.TRANSLUCENT
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.gravity = Gravity.BOTTOM or Gravity.START
        return params
    }
}
