/*
 * Merges stack samples for NORMAL lags, keeping the frames that two samples have in common around
 * the app methods they share. LooperSnapshot stores a non-null merge and ends the series on null,
 * and formatStack renders the innermost kept frame with its caller.
 */
package com.elrerel.common.performance.loopermonitor

import java.util.LinkedList

class NormalLagProcessor(helper: LooperSnapshot.MethodClassifier, methodName: String) :
    BaseMethodMonitor(helper, methodName), LooperSnapshot.SnapMethodProcessor {
    override fun getType(): LooperTracker.LAG_TYPE {
        return LooperTracker.LAG_TYPE.NORMAL
    }

    override fun reset() {

    }

    override fun mergeStack(
        snap: Array<StackTraceElement>?,
        curStack: Array<StackTraceElement>?
    ): Array<StackTraceElement>? {
        if (snap == null) return null
        if (curStack == null) return null

        val mergedStack = LinkedList<StackTraceElement>()
        var hasSameInAppMethod = false
        val n = Math.min(curStack.size, snap.size)
        for (i in 0 until n) {
            val curElement = curStack[curStack.size - i - 1]
            val snapElement = snap[snap.size - i - 1]

            // Uses full StackTraceElement equality, which includes file and line, so the same
            // method at another line ends the walk; the current sample's first differing frame is
            // kept as the innermost entry.
            if (curElement != snapElement) {
                mergedStack.addFirst(curElement)
                break
            }


            if (isInApp(curElement) && isInApp(snapElement)) {
                mergedStack.addFirst(curElement)
                hasSameInAppMethod = true
            } else {
                // Equal non-app frames are kept only until the first shared app frame; after that,
                // only app frames are added.
                if (!hasSameInAppMethod) {
                    mergedStack.addFirst(curElement)
                }
            }

        }

        // Without a shared app frame, the samples count as different methods.
        if (hasSameInAppMethod && mergedStack.size >= 2) {
            return mergedStack.toTypedArray()
        }

        return null

    }

    override fun formatStack(stack: Array<StackTraceElement>?): String? {
        if (stack == null) return ""

        // Reads stack[0] and stack[1], so at least two frames are expected.
        var innerCumulate = stack[0]

        return String.format(
            "(%s.%s) called by (%s)",
            innerCumulate.className.replace(methodName, ""),
            innerCumulate.methodName,
            LooperSnapshot.formatElement(stack[1])
        )
    }


    /**
     * Only INAPP counts; INAPP_WILDCARD frames are treated as non-app here.
     */
    private fun isInApp(element: StackTraceElement): Boolean {
        val type = helper.getMethodType(element)
        return type == LooperTracker.METHOD_TYPE.INAPP
    }


    override fun getLabel(): String? {
        return "  NORMAL"
    }
}
