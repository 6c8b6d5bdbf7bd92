/*
 * Merges successive main-thread stack samples to find the outermost non-app call that an app
 * method is blocked inside, so a lag can be charged to that API and its in-app caller.
 * LooperSnapshot passes its stored stack and a fresh sample to mergeStack. A non-null result
 * becomes the stored stack, and formatStack later renders its first two frames. Frame
 * classification comes from the helper inherited from BaseMethodMonitor.
 */
package com.elrerel.common.performance.loopermonitor

import android.util.Log
import com.elrerel.common.performance.LagMonitorConfig
import com.elrerel.common.performance.PerformanceMonitor
import java.util.LinkedList

class ApiLagProcessor( helper: LooperSnapshot.MethodClassifier, methodName: String) : BaseMethodMonitor(helper, methodName), LooperSnapshot.SnapMethodProcessor {
    override fun getType(): LooperTracker.LAG_TYPE {
        return LooperTracker.LAG_TYPE.API
    }

    /**
     * Keeps no per-series state, so there is nothing to clear.
     */
    override fun reset() {}

    override fun mergeStack(
        snap: Array<StackTraceElement>?,
        curStack: Array<StackTraceElement>?
    ): Array<StackTraceElement>? {
        if (snap == null) return null
        if (curStack == null) return null

        // Filled from the outermost frame inward with addFirst, so index 0 ends up as the
        // innermost common frame.
        val mergedStack = LinkedList<StackTraceElement>()
        var inAppOrApi: StackTraceElement? = null

        val n = Math.min(curStack.size, snap.size)
        for (i in 0 until n) {
            val curElement = curStack[curStack.size - i - 1]
            val snapElement = snap[snap.size - i - 1]

            // Frames match on class and method name only, so two samples at different lines of the
            // same method still merge; the walk stops at the first mismatch.
            if (!LooperSnapshot.isSameMethod(curElement, snapElement)) {
                break
            }

            mergedStack.addFirst(curElement)
        }

        // Strips non-app frames off the inner end but always leaves one frame; the last frame
        // removed is the API called directly by the deepest common app frame. Example: common
        // frames [apiB, apiA, appX, main] with apiB innermost lose apiB and then apiA, leaving
        // inAppOrApi = apiA and appX first.
        while (mergedStack.size > 1 && !isInApp(mergedStack.first)) {
            inAppOrApi = mergedStack.removeFirst() // save api
        }


        // Needs an app frame plus at least one more, and an API frame stripped above. If the
        // deepest common frame was already in-app, or no app frame was found, null is returned,
        // which LooperSnapshot treats as a method change.
        if (mergedStack.size >= 2 && inAppOrApi != null) {
            mergedStack.addFirst(inAppOrApi) // switch api with inapp

            // merge inapp opened api lag to parent api
            val mergedApi = mergedStack[0]
            val mergedParent = mergedStack[1]


            if (!isInApp(mergedParent) || isInApp(mergedApi)) {
                if (PerformanceMonitor.getInstance().isEnabled)
                Log.i(LagMonitorConfig.INSTANCE.name,
                    String.format(
                        "merge API error. api=[%s] inapp=[%s]",
                        LooperSnapshot.formatElement(mergedApi),
                        LooperSnapshot.formatElement(mergedParent)
                    )
                )
            }

            return mergedStack.toTypedArray()
        }

        return null
    }

    override fun formatStack(stack: Array<StackTraceElement>?): String? {
        // Expects [api, caller] as built by mergeStack; null or shorter stacks give an empty
        // string.
        if (stack == null) return ""
        if (stack.size < 2) return ""
        val api = stack[0]
        val inApp = stack[1]
        var text: String
        // When the second frame is not an app frame only that frame is named; otherwise the API is
        // shown with its app caller, including the line.
        if (!isInApp(inApp)) {
            text = String.format(
                "(%s.%s)",
                inApp.className,
                inApp.methodName
            )
        } else {
            text = String.format(
                "(%s.%s) called by (%s)",
                api.className,
                api.methodName,
                LooperSnapshot.formatElement(inApp)
            )
        }

        return text
    }



    private fun isInApp(element: StackTraceElement?): Boolean {
        // A null frame never counts as app code; INAPP_WILDCARD counts here, unlike in the NORMAL
        // and ROOT processors.
        if (element == null) return false
        val type = helper.getMethodType(element)
        return (type == LooperTracker.METHOD_TYPE.INAPP || type == LooperTracker.METHOD_TYPE.INAPP_WILDCARD)
    }

    override fun getLabel(): String {
        return "  API"
    }
}
