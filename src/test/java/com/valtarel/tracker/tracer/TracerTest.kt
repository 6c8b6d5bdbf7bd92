package com.valtarel.tracker.tracer

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.valtarel.tracker.tracer.event.TraceRecorder
import com.dorvitec.business.wwkk
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A page visit and a tap on a button reach the tracker and are sent to the app core. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TracerTest {

    class TapActivity : Activity() {
        var taps = 0
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(Button(this).apply {
                id = android.R.id.button1
                text = "go"
                setOnClickListener { taps++ }
            })
        }
    }

    @Test
    fun pageAndClickAreTrackedAndSent() {
        // the app's start has started the tracker; what it sends reaches the app core's event sink
        val sent = ArrayList<Pair<String, Map<String, Any?>?>>()
        wwkk.getRecorder().addListener(object : wwkk.EventSink.Listener {
            override fun onEvent(name: String, values: Map<String, Any?>) {
                sent.add(values["path"].toString() to values)
            }
        })
        val main = shadowOf(Looper.getMainLooper())
        val controller = Robolectric.buildActivity(TapActivity::class.java).setup()
        main.idleFor(Duration.ofMillis(300))

        // a tap on the button goes through the window, as a finger's would
        val activity = controller.get()
        val button = activity.findViewById<Button>(android.R.id.button1)
        val loc = IntArray(2).also { button.getLocationOnScreen(it) }
        val x = loc[0] + 5f
        val y = loc[1] + 5f
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        main.idle()
        assertTrue(activity.taps == 1)

        controller.pause()
        main.idleFor(Duration.ofMillis(300))
        TraceRecorder.getInstance().onEvent("end")   // the session ends: the buffered events go out

        assertTrue(sent.toString(), sent.any { it.first == "PAGE" && it.second?.get("name") == "TapActivity" })
        assertTrue(sent.toString(), sent.any { it.first == "EVENT" && it.second?.get("sub_type") == "click" })
    }
}
