/*
 * Tracks how long the looper thread stays inside one method by sampling the thread's stack
 * repeatedly. The first captureSnapshot after reset stores the whole stack and the start time.
 * Each later sample goes to the SnapMethodProcessor: a non-null merge becomes the stored stack,
 * raises the count and moves endTime forward, while a null merge signals that execution left the
 * tracked method. The stored stack, the endTime-minus-startTime span and the processor's label and
 * type are read back through toLogString, getStack and the properties. reset clears the series and
 * the processor's own state together.
 */
package com.elrerel.common.performance.loopermonitor

import android.os.Looper
import android.util.Log
import com.elrerel.common.performance.LagMonitorConfig
import com.elrerel.common.performance.PerformanceMonitor
import java.util.Locale

class LooperSnapshot(
    private val looper: Looper,
    private val processor: SnapMethodProcessor,
    methodName: String
) {

    companion object {
        /**
         * Shared by all instances; each constructor overwrites it, and formatElement removes this
         * substring from class names.
         */
        private var methodName: String = ""

        fun formatElement(e: StackTraceElement): String {
            return String.format(
                Locale.US,
                "%s.%s:%d",
                e.className.replace(methodName, ""),
                e.methodName,
                e.lineNumber
            )
        }


        /**
         * Ignores file and line number, so samples taken at different lines of the same method
         * count as the same method.
         */
        fun isSameMethod(
            e1: StackTraceElement,
            e2: StackTraceElement
        ): Boolean {
            return e1.className == e2.className
                    && e1.methodName == e2.methodName
        }
    }

    init {
        LooperSnapshot.methodName = methodName
    }

    var msgId: Long = 0
        private set
    private var snapCount = 0
    private var startTime = 0L
    private var endTime = 0L
    /**
     * Holds the full stack from the first sample, then the processor's merged stack after each
     * successful merge.
     */
    private var stackTrace: Array<StackTraceElement>? = null


    /**
     * Classifies a frame; the processors count only the in-app types as app code.
     */
    interface MethodClassifier {
        fun getMethodType(element: StackTraceElement): LooperTracker.METHOD_TYPE?
    }

    /**
     * Strategy for one lag type: mergeStack returns the shared part of two samples, or null once
     * they no longer share the method it tracks.
     */
    interface SnapMethodProcessor {
        fun reset()

        fun mergeStack(
            snap: Array<StackTraceElement>?,
            curStack: Array<StackTraceElement>?
        ): Array<StackTraceElement>?

        fun formatStack(stack: Array<StackTraceElement>?): String?

        fun getLabel(): String?

        fun getType(): LooperTracker.LAG_TYPE

    }

    /**
     * The span is endTime minus startTime in nanoseconds, printed as milliseconds with two
     * decimals.
     */
    fun toLogString(): String {
        return String.format(
            Locale.US,
            "#lag# %10s id=[%3d] lagAtLeast=[%6.2f] info=[%s]",
            processor.getLabel(),
            msgId,
            ((endTime - startTime).toDouble()) / 1000000,
            processor.formatStack(stackTrace)
        )
    }


    val lagDuration: Long
        get() = endTime - startTime


    fun getStack(): Array<StackTraceElement>? {
        return stackTrace
    }

    val lagType: LooperTracker.LAG_TYPE get() {
        return processor.getType()
    }

    fun hasSnapshots(): Boolean {
        return snapCount > 0
    }

    fun reset() {
        if (PerformanceMonitor.getInstance().isEnabled)
        Log.i("debug", "--------------------- snap.reset ${processor.getLabel()}")
        msgId = 0
        snapCount = 0
        startTime = 0L
        endTime = 0L
        stackTrace = null
        processor.reset()
    }

    fun isSameMessage(msgId: Long): Boolean {
        // Requires at least one successful merge after the first sample, not just a matching id.
        return msgId == this.msgId && snapCount > 1
    }

    fun setStartTime(time: Long) {
        this.startTime = time
    }

    fun snap(curNsTime: Long) {
        // reset() zeroes msgId before the capture below, so this sample is recorded under id 0.
        reset()
        captureSnapshot(curNsTime, msgId, false)
    }

    fun captureSnapshot(
        curNsTime: Long,
        curMsgId: Long,
        forceDump: Boolean
    ): Boolean {
        var result = false

        if(PerformanceMonitor.getInstance().isEnabled)
        Log.d(
            LagMonitorConfig.INSTANCE.name, String.format(
                "- snap curMsgId=[%d] ts=[%d] forceDump=[%b]",
                curMsgId,
                curNsTime,
                forceDump
            )
        )

        // startTime is fixed by the first sample of a series, and later samples leave it alone.
        if (!hasSnapshots()) {
            setStartTime(curNsTime)
        }

        // Without braces, the enabled check guards only the id-change log; the msgId assignment
        // below always runs.
        if(PerformanceMonitor.getInstance().isEnabled)
        if (this.msgId != curMsgId) {
            Log.i(
                LagMonitorConfig.INSTANCE.name,
                String.format(
                    "- snap.START curMsgId=[%d] ts=[%d]",
                    curMsgId,
                    curNsTime
                )
            )
        }
        this.msgId = curMsgId

        // Samples the looper's own thread, which need not be the calling thread.
        var curStack = looper.thread.stackTrace
        val snap = stackTrace
        // The first sample is stored as is and returns false, since it cannot show a change yet.
        if (snap == null) {
            stackTrace = curStack
            snapCount = 1
        } else {
            val mergedStack = processor.mergeStack(snap, curStack)
            var methodChanged = mergedStack == null
            if (mergedStack != null) {
                stackTrace = mergedStack
                snapCount++

                if(PerformanceMonitor.getInstance().isEnabled)
                Log.i(
                    LagMonitorConfig.INSTANCE.name,
                    String.format(
                        "- snap count=[%d] methodChanged=[%b] mergedStack.size=[%d] first=[%s] last=[%s]",
                        snapCount,
                        methodChanged,
                        mergedStack.size,
                        if (mergedStack.isNotEmpty()) formatElement(mergedStack[0]) else "",
                        if (mergedStack.size > 1) formatElement(
                            mergedStack[mergedStack.size - 1]
                        ) else ""
                    )
                )
            } else {
                if(PerformanceMonitor.getInstance().isEnabled)
                Log.i(
                    LagMonitorConfig.INSTANCE.name,
                    String.format(
                        "- snap count=[%d] methodChanged=[%b] mergedStack=[null]",
                        snapCount,
                        methodChanged
                    )
                )
            }
            // A successful merge extends the lag to this sample's time, and forceDump makes such a
            // sample return true as well.
            if (!methodChanged) {
                endTime = curNsTime

                if (forceDump) {
                    methodChanged = true
                }
            }
            // True when the merge failed or when forceDump accompanied a successful merge.
            result = methodChanged
        }
        return result
    }
}
