/*
 * Reads /proc to find the CPU time a process has consumed. getProcessCpuTime reads
 * /proc/<pid>/stat through readFile, splits the text on runs of spaces, adds the utime and stime
 * tick counts and converts the sum to milliseconds. readFile returns the whole file with a newline
 * after each line, or an empty result when the path is missing, is a directory or cannot be read.
 */
package com.elrerel.common.performance.backgroundmonitor.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * Helpers for reading information from /proc.
 *
 */
object ProcStatReader {

    /**
     * 返回进程消耗的毫秒数(utime + stime).
     */
    @JvmStatic
    fun getProcessCpuTime(pid: Int): Long {
        try {
            val contents: String = ProcStatReader.readFile("/proc/$pid/stat")
            // dropLastWhile strips trailing empty tokens before the field count is checked.
            val procStats = contents.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // /proc/[pid]/stat:
            // 索引14:utime %lu(任务在用户模式下计划的总时间)
            // 索引15:stime %lu(任务在内核模式下计划的总时间)
            if (procStats.size > 15) {
                // Zero-based indices 13 and 14 are fields 14 and 15. Example: utime 120 and stime
                // 30 give 150 ticks, which is 1500 ms.
                return ticksToMillis(procStats[13].toLong() + procStats[14].toLong())
            }
        } catch (e: java.lang.Exception) {

        }

        // -1 means unknown: too few fields (an empty read yields one token) or a parse failure
        // caught above.
        return -1
    }

    @JvmStatic
    fun readFile(filepath: String): String {
        val file = File(filepath)
        if (!file.exists() || file.isDirectory) {
            return ""
        }

        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        var result = ""
        try {
            var line: String?
            fis = FileInputStream(file)
            isr = InputStreamReader(fis)
            br = BufferedReader(isr)
            val sb = StringBuilder()
            while (true) {
                line = br.readLine()
                if (line == null) {
                    break
                }
                // A newline is appended after every line, including the last one.
                sb.append(line).append("\n")
            }
            result = sb.toString()
        } catch (e: IOException) {
            // Do nothing.
        } finally {
            // Each stream is closed in its own try, so a failing close does not skip the others.
            if (fis != null) {
                try {
                    fis.close()
                } catch (e: IOException) {
                }

            }
            if (isr != null) {
                try {
                    isr.close()
                } catch (e: IOException) {
                }

            }
            if (br != null) {
                try {
                    br.close()
                } catch (e: IOException) {
                }

            }
        }
        return result
    }

    /**
     * Uses a fixed factor of 10 ms per tick: 250 ticks become 2500 ms.
     */
    private fun ticksToMillis(ticks: Long): Long {
        // On most architectures, 1 tick is 1 / 100 second.
        return ticks * 10
    }
}
