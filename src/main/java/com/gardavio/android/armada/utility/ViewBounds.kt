/*
 * Captures a View's on-screen position and size in pixels and serializes them to JSON in dp.
 * fromView reads the location with getLocationOnScreen and the size from the view, and toJson
 * converts each value through toDp. toDp lazily caches the display density from
 * ArmadaManager.hostContext in a companion field shared by every instance.
 */
package com.gardavio.android.armada.utility

import android.view.View
import com.gardavio.android.armada.sdk.ArmadaManager
import org.json.JSONException
import org.json.JSONObject

class ViewBounds {
    private var viewName: String? = null
    private var x = 0
    private var y = 0
    private var width = 0
    private var height = 0

    fun getX(): Int {
        return x
    }

    fun setX(x: Int) {
        this.x = x
    }

    fun getY(): Int {
        return y
    }

    fun setY(y: Int) {
        this.y = y
    }

    fun getWidth(): Int {
        return width
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun getHeight(): Int {
        return height
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setViewName(viewName: String) {
        this.viewName = viewName
    }

    // Converts pixels to dp using the cached screen density
    private fun toDp(px: Int): Double {
        // Density stays 0 while hostContext is null, so the lookup is retried on each call until a
        // context is available.
        if (ViewBounds.density == 0f) {
            val context = ArmadaManager.hostContext
            if (context != null) {
                ViewBounds.density = context.resources.displayMetrics.density
            }
        }
        val density = ViewBounds.density
        // Example: x = 300 at density 2.0 gives 150.0; with no density cached yet the raw pixel
        // count is written instead.
        return if (density > 0) (px / density).toDouble() else px.toDouble()
    }

    companion object {
        private var density = 0f

        /**
         * x and y are screen coordinates rather than offsets within the parent; width and height
         * read 0 if the view has not been laid out yet.
         */
        fun fromView(view: View): ViewBounds {
            val xyPos = IntArray(2)
            view.getLocationOnScreen(xyPos)
            val viewBounds = ViewBounds()
            viewBounds.setViewName(view.javaClass.name)
            viewBounds.setX(xyPos[0])
            viewBounds.setY(xyPos[1])
            viewBounds.setWidth(view.width)
            viewBounds.setHeight(view.height)

            return viewBounds
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // With no setViewName call viewName is null, and put with a null value removes the
            // key, so view is then absent from the JSON.
            json.put("view", viewName)
            json.put("x", toDp(x))
            json.put("y", toDp(y))
            json.put("width", toDp(width))
            json.put("height", toDp(height))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }
}
