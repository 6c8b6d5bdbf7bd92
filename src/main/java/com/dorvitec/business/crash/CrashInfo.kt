/*
 * Builds a crash report for one thread and throwable when the object is constructed. details is
 * computed eagerly from device and package lines followed by the cause chain, and it keeps a short
 * summary and the stack-trace text. summary reads from details, so it is usable as soon as the
 * object exists.
 */
package com.dorvitec.business.crash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build

internal class CrashInfo
constructor(private val context: Context, val thread: Thread?, val throwable: Throwable?) {

    val summary: String
        get() = details!!.summary

    // Computed during construction. buildDetails reads only constructor properties, which are
    // already set by then.
    val details: Details = buildDetails()

    private fun isSystemApp(): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0
    }

    private fun buildDetails(): Details {
        val info = StringBuilder()
        appendDeviceInfo(info)

        /* contains concise exception */
        val sum = StringBuilder()
        /* contains stack trace */
        val trig = StringBuilder()

        appendCauseChain(trig, sum)

        info.append("\n").append(trig)

        val internalDetails = info.toString()
        val internalSummary = sum.toString()
        val stackTrace = trig.toString()
        return Details(internalDetails, internalSummary, stackTrace)
    }

    private fun appendDeviceInfo(builder: StringBuilder) {
        appendLine(builder, "Manufacturer", Build.MANUFACTURER)
        appendLine(builder, "Model", Build.MODEL)
        appendLine(builder, "Release", Build.VERSION.RELEASE)
        appendLine(builder, "CPU_ABI", Build.CPU_ABI)
        appendLine(builder, "CPU_ABI2", Build.CPU_ABI2)

        val packageName: String = context.packageName
        appendLine(builder, "PackageName", packageName)
        val packageInfo: PackageInfo? = getPackageInfo(packageName)
        // If the package lookup failed, the value is an empty string, giving "VersionCode: ".
        appendLine(builder, "VersionCode", if (packageInfo == null) "" else packageInfo.versionCode)
        appendLine(builder, "System APP", isSystemApp())
        if (thread != null) {
            appendLine(builder, "Thread", thread.name)
        }
    }

    // Returns null on any exception after printing it, so a failed lookup never stops the report
    // from being built.
    private fun getPackageInfo(packageName: String): PackageInfo? {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return packageInfo
    }

    // Writes "key: value" plus a newline. A null value is printed as "null" by
    // StringBuilder.append.
    private fun appendLine(builder: StringBuilder, key: String, value: Any?) {
        builder.append(key)
        builder.append(": ")
        builder.append(value)
        builder.append("\n")
    }

    // Walks the throwable and its causes, outermost first. The first gets an "Exception <class>:
    // <message>" line and each later one a "Caused by <class>: <message>" line. Each is followed
    // by "at <frame>" lines, and a null message becomes empty. After the loop, parent holds the
    // innermost cause.
    private fun appendCauseChain(builder: StringBuilder, concise: StringBuilder) {
        var cause: Throwable? = throwable
        var parent: Throwable? = null

        while (cause != null) {
            if (parent == null) {
                appendLine(
                    builder, "Exception " + cause.javaClass.name,
                    if (null == cause.message) "" else cause.message
                )
            } else {
                appendLine(
                    builder, "Caused by " + cause.javaClass.name,
                    if (null == cause.message) "" else cause.message
                )
            }

            val traces = cause!!.stackTrace
            for (trace in traces) {
                builder.append("at $trace\n")
            }
            parent = cause
            cause = cause.cause
        }

        try {
            // With a cause, the summary is "Caused by: " plus the innermost cause's class. For
            // example, a RuntimeException wrapping an IOException gives "Caused by:
            // java.io.IOException". Without a cause, it is the class name, plus ": message" when
            // the message is not null.
            if (throwable != null) {
                if (throwable.cause != null && parent != null) {
                    concise.append("Caused by: ").append(parent.javaClass.name)
                } else {
                    concise.append(throwable.javaClass.name)
                    if (throwable.message != null) {
                        concise.append(": ")
                            .append(throwable.message)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Holds only the summary and stack-trace text. As an inner class, each instance belongs to its
    // CrashInfo.
    internal inner class Details(internalDetails: String, internalSummary: String, stackTrace: String) {
        val summary: String = internalSummary
        val stackTrace: String = stackTrace
    }
}
