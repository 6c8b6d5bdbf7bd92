/*
 * Turns each uncaught crash into one analytics event. install() passes wwkk.app(), a listener and
 * the debug flag to CrashHandlerInstaller.init, which installs nothing if that context is null. On
 * a crash, recordUsage logs the summary and trace, gathers package, version code, device, OS, ABI,
 * system-app flag, thread, summary and exception class, and sends them with logEventWithCategory.
 */
package com.dorvitec.business.crash

import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.nio.charset.Charset

internal object CrashCollector {

    private const val USAGE_EVENT = "usage_crash_collect"

    private const val CRASH_EVENT = "crash_collect"

    fun install() {
        CrashHandlerInstaller.init(wwkk.app(), object : CrashListener {
            override fun onCrash(ci: CrashInfo) {
                recordUsage(ci)
            }
        }, wwkk.isDebug())
    }

    private fun recordUsage(ci: CrashInfo) {
        Log.i("CrashCollector", "recordUsage: getInternalSummary ${ci.details!!.summary}")
        Log.i("CrashCollector", "recordUsage: getStackTrace \n ${ci.details!!.stackTrace}")

        val usageProps = HashMap<String, Any?>()
        usageProps["app_name"] = wwkk.app().packageName
        usageProps["app_version"] = Utils.getVersionCode(wwkk.app().applicationContext)
        usageProps["manufacturer"] = Build.MANUFACTURER
        usageProps["model"] = Build.MODEL

        usageProps["os_version_release"] = Build.VERSION.RELEASE
        usageProps["os_version"] = Build.VERSION.SDK_INT
        usageProps["cpu_abi"] = Build.CPU_ABI
        usageProps["cpu_abi2"] = Build.CPU_ABI2

        usageProps["system_app"] = (wwkk.app().applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

        ci.thread?.let {
            usageProps["thread"] = it.name
        }

        usageProps["crash_summary"] = ci.summary
        ci.throwable?.let {
            usageProps["exception"] = it.javaClass.name
        }

        // Uses the stack trace alone, without the device lines, capped in size.
        usageProps["stack_trace"] = truncateStackTrace(ci.details!!.stackTrace)

        wwkk.analytics().logEventWithCategory(
            USAGE_EVENT,
            CRASH_EVENT,
            usageProps
        )
    }

    /**
     * Keeps a prefix scaled by the UTF-8 ratio: length / byteCount * 51200 characters. For
     * example, 60,000 characters that encode to 102,400 bytes keep 30,000. The scale is an
     * average, so when multi-byte characters are unevenly spread the prefix's byte size only comes
     * near the cap.
     */
    private fun truncateStackTrace(stackTrace: String): String {
        var result: String = stackTrace
        val utf8 = Charset.forName("UTF-8")
        val bytes: ByteArray = result.toByteArray(utf8)

        val MAX_STACK_BYTES = 50 * 1024 /* KB */
        if (bytes.size > MAX_STACK_BYTES) {
            wwkk.analytics().logEvent("CUT_CRASH_USAGE",
                mapOf(Pair("origin_size", bytes.size)))
            result = result.substring(
                0, (result.length * 1.0f / bytes.size * MAX_STACK_BYTES).toInt()
            )
        }
        return result
    }

}
