/*
 * Merges stack samples for ROOT lags by following two samples from the outermost frame to the
 * first position where both frames are app frames. The series stays alive while that outermost app
 * method stays the same. LooperSnapshot calls mergeStack with its stored stack and each new
 * sample, and calls reset when a series starts over, which clears foundInApp. The kept stack
 * starts with that app method, followed by the non-app frames that lead to it, and formatStack
 * prints the first two.
 */
package com.elrerel.common.performance.loopermonitor

import android.util.Log
import com.elrerel.common.performance.LagMonitorConfig
import com.elrerel.common.performance.PerformanceMonitor
import java.util.LinkedList

class RootLagProcessor(helper: LooperSnapshot.MethodClassifier, methodName: String) :
    BaseMethodMonitor(helper, methodName), LooperSnapshot.SnapMethodProcessor {
    /**
     * Set once a merge matches an app method, and kept across merges until reset().
     */
    private var foundInApp: Boolean = false

    override fun getType(): LooperTracker.LAG_TYPE {
        return LooperTracker.LAG_TYPE.ROOT
    }


    override fun mergeStack(
        snap: Array<StackTraceElement>?,
        curStack: Array<StackTraceElement>?
    ): Array<StackTraceElement>? {
        if (snap == null) return null
        if (curStack == null) return null

        var foundSameInAppMethod = false
        val mergedStack = LinkedList<StackTraceElement>()
        val n = Math.min(curStack.size, snap.size)
        // Walks from the outermost frame; at non-app positions the frames must be fully equal,
        // line number included, to continue.
        for (i in 0 until n) {
            val curElement = curStack[curStack.size - i - 1]
            val snapElement = snap[snap.size - i - 1]

            if (isInApp(curElement) && isInApp(snapElement)) {
                if (LooperSnapshot.isSameMethod(curElement, snapElement)) {
                    mergedStack.addFirst(curElement)
                    foundSameInAppMethod = true
                    foundInApp = true
                    if (PerformanceMonitor.getInstance().isEnabled)
                    Log.i(
                        LagMonitorConfig.INSTANCE.name,
                        String.format(
                            "hasSameInAppMethod [%s.%s]",
                            curElement.className,
                            curElement.methodName
                        )
                    )
                }
                break
            } else {
                if (curElement == snapElement) {
                    mergedStack.addFirst(curElement)
                } else {
                    break
                }
            }

        }

        // Requires the shared app frame plus at least one caller frame; any other case returns
        // null, which ends the series.
        if (foundInApp && foundSameInAppMethod && mergedStack.size >= 2) {
            val first = mergedStack[0]
            val second = mergedStack[1]
            // Logs when the expected shape, an app frame first and a non-app caller second, is not
            // met; the merged stack is returned either way.
            if (!isInApp(first) || isInApp(second)) {
                if (PerformanceMonitor.getInstance().isEnabled)
                Log.i(
                    LagMonitorConfig.INSTANCE.name,
                    String.format(
                        "merge API error.  inapp=[%s] api=[%s]",
                        LooperSnapshot.formatElement(first),
                        LooperSnapshot.formatElement(second)
                    )
                )
            }

            return mergedStack.toTypedArray()
        }

        return null
    }

    override fun reset() {
        foundInApp = false
    }


    override fun formatStack(stack: Array<StackTraceElement>?): String? {
        if (stack == null) return ""
        // Fewer than two frames give an empty string, since the caller frame is required.
        if (stack.size < 2) return ""

        var innerCumulate = stack[0]
        return String.format(
            "(%s.%s) called by (%s)",
            innerCumulate.className.replace(methodName, ""),
            innerCumulate.methodName,
            LooperSnapshot.formatElement(stack[1])
        )
    }

    private fun isInApp(element: StackTraceElement): Boolean {
        // Only INAPP counts; INAPP_WILDCARD frames are treated as non-app here.
        val type = helper.getMethodType(element)
        return type == LooperTracker.METHOD_TYPE.INAPP
    }

    override fun getLabel(): String? {
        return "ROOT"
    }
}
