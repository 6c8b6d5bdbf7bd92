/*
 * Gathers runtime figures for the current process and device: CPU ticks from /proc files, CPU
 * usage, file descriptor and thread counts, PSS memory, a device tag and the process name and
 * suffix. `measureCpuUsage` reads `totalCpuTime` and `processCpuTime` before and after a pause.
 * Process name and suffix are cached in object fields once they resolve to a non-empty value.
 * `getProcessSuffix` builds on `getProcessName`.
 */
package com.elrerel.common.performance.backgroundmonitor.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

object ProcessUtils {

    /**
     * Stays null until `getProcessSuffix` first resolves a name, then keeps that value for the
     * life of the object.
     */
    private var processSuffix: String? = null

    private var defaultProcessName = "main"

    /**
     * Shared by every `totalCpuTime` read and overwritten each time, so it holds only the latest
     * sample.
     */
    private var cpuTimes = CpuTimes()

    /**
     * Empty means not yet resolved, so `getProcessName` queries again on every call until a match
     * is found.
     */
    private var processName: String = ""

    /**
     * 获取某一时刻该进程的CPU使用时间。
     */
    @JvmStatic
    val processCpuTime: Long
        get() {
            var cpuInfos: List<String>? = null
            try {
                val statFilePath = "/proc/" + android.os.Process.myPid() + "/stat"
                val statFile = FileInputStream(statFilePath)
                val reader = BufferedReader(InputStreamReader(statFile), 1000)
                val line = reader.readLine()
                reader.close()
                cpuInfos = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Fields 13 to 16 of /proc/<pid>/stat are utime, stime, cutime and cstime in clock
            // ticks, so the sum includes time of children the process waited for.
            val utime = cpuInfos!![13].toLong()
            val stime = cpuInfos[14].toLong()
            val cutime = cpuInfos[15].toLong()
            val cstime = cpuInfos[16].toLong()
            return utime + stime + cutime + cstime
        }

    /**
     * 测量CPU使用率
     */
    @JvmStatic
    fun measureCpuUsage(): Float {
        //测量CPU使用率的具体方法
        var cpuUsage = 0.0f
        try {
            // Both totals are read before and after a 360 ms sleep and the deltas are compared.
            // For example, 200 system ticks and 10 process ticks give 100 * 10 / 200 = 5.0. Any
            // exception, including an interrupted sleep, returns 0.0.
            val oldCpuTime = totalCpuTime
            val oldAppCpuTime = processCpuTime

            Thread.sleep(360)

            val newCpuTime = totalCpuTime
            val newAppCpuTime = processCpuTime
            val cpuSpacedTime = newCpuTime.toFloat() - oldCpuTime.toFloat()
            val appSpacedTime = newAppCpuTime.toFloat() - oldAppCpuTime.toFloat()
            cpuUsage = 100 * appSpacedTime / cpuSpacedTime
        } catch (e: Exception) {
        }

        return cpuUsage
    }

    /**
     * 获取当前设备的硬件信息，主要包括：制造商-型号-系统版本-主机信息。
     *
     * @return 返回设备信息
     */
    @JvmStatic
    val deviceTag: String
        get() {
            //获取主机信息并去除特殊字符
            val host = Build.HOST.replace("\\W".toRegex(), "_")

            //获取制造商信息并去除特殊字符
            val manufacturer = Build.MANUFACTURER.replace("\\W".toRegex(), "_")

            //获取型号信息并去除特殊字符
            val model = Build.MODEL.replace("\\W".toRegex(), "_")

            //拼接信息：制造商-型号-系统版本-主机信息
            val buildInfo = manufacturer + "-" + model + "-" + Build.VERSION.SDK_INT + "-" + host

            // Non-word characters become underscores first, so a model of "Pixel 7" yields
            // "pixel_7". The ENGLISH locale keeps the lowercasing independent of the device's
            // default locale.
            return buildInfo.lowercase(Locale.ENGLISH)
        }

    /**
     * Counts only threads of this VM, which is why `getThreadCountForPid` answers for its own pid
     * alone.
     */
    private val threadCount: Int
        /**
         * 获取当前进程的线程数。
         */
        get() {
            // 获取所有的栈轨迹：从所有线程缓存的栈轨迹中返回一个映射。
            // key为线程对象，value为栈轨迹
            val all = Thread.getAllStackTraces()
            //返回Map大小即线程数
            return all.size
        }

    /**
     * 获取某一时刻系统的CPU使用时间。
     */
    @JvmStatic
    val totalCpuTime: Long
        get() {
            var cpuInfos: List<String>? = null
            try {
                val statFile = FileInputStream("/proc/stat")
                val reader = BufferedReader(InputStreamReader(statFile), 1000)
                val line = reader.readLine()
                reader.close()
                // The first line begins with "cpu" followed by two spaces. Splitting on single
                // spaces leaves an empty token at index 1, so user time sits at index 2.
                cpuInfos = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            } catch (e: Exception) {
            }

            cpuTimes.user = cpuInfos!![2].toLong()
            cpuTimes.nice = cpuInfos[3].toLong()
            cpuTimes.system = cpuInfos[4].toLong()
            cpuTimes.idle = cpuInfos[5].toLong()
            cpuTimes.iowait = cpuInfos[6].toLong()
            cpuTimes.irq = cpuInfos[7].toLong()
            cpuTimes.softirq = cpuInfos[8].toLong()
            // The total includes idle and iowait, so it measures all elapsed CPU ticks rather than
            // busy time.
            return cpuTimes.total
        }

    /**
     * Get the fd count for the pid.
     *
     * @param pid the pid
     * @return an int which represent the count of fd
     */
    @JvmStatic
    fun getFdCount(pid: Int): Int {
        // Each entry under /proc/<pid>/fd is one open descriptor. A missing path, a non-directory
        // or a null listing gives 0.
        val pidFdPath = String.format("/proc/%d/fd", pid)
        val fdFile = File(pidFdPath)
        var count = 0
        if (fdFile.exists() && fdFile.isDirectory) {
            val files = fdFile.list()
            if (files != null) {
                count = files.size
            }
        }
        return count
    }

    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        // "com.app" splits into one part and counts as main. "com.app:push" splits into two parts
        // and does not.
        val processName = context.applicationInfo.processName
        if (TextUtils.isEmpty(processName)) {
            return false
        }
        val split: Array<String> = processName.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // 主进程名字不包含分隔符
        return split.size == 1
    }

    @JvmStatic
    fun getProcessSuffix(context: Context): String {
        // "com.app:push" yields "push", and a name with no suffix yields "main". An empty name
        // returns "" without caching, so a later call tries again.
        if (processSuffix == null) {
            val processname = getProcessName(context)
            if (TextUtils.isEmpty(processname)) {
                return ""
            }
            val split: Array<String> = processname.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var suffix = ""
            if (split.size > 1) {
                suffix = split[1]
            }
            // 没有后缀时视为主进程
            if (TextUtils.isEmpty(suffix)) {
                suffix = defaultProcessName
            }
            processSuffix = suffix
        }
        return processSuffix!!
    }

    /**
     * 获取一个进程的 PSS 内存大小。
     *
     * @param context
     * @param pid     需要查询的进程 pid。
     * [android.os.Process.myPid]()
     * @return PSS 内存大小，单位 kb。
     */
    @JvmStatic
    fun getPss(context: Context, pid: Int): Int {
        // `totalPss` is in kilobytes. An empty or null result array gives 0.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfos = manager.getProcessMemoryInfo(intArrayOf(pid))
        if (memInfos != null && memInfos.size > 0) {
            val memInfo = memInfos[0]
            return memInfo.totalPss
        }
        return 0
    }

    fun getThreadCountForPid(pid: Int): Int {
        // Threads can only be counted inside this process, so any other pid reports 0.
        return if (pid == android.os.Process.myPid()) {
            threadCount
        } else {
            0
        }
    }

    fun getProcessName(context: Context): String {
        if (TextUtils.isEmpty(processName)) {
            val pid = android.os.Process.myPid()
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                if (am != null) {
                    // The last entry whose pid matches wins. If nothing matches or the lookup
                    // throws, the name stays empty.
                    for (procInfo in am.runningAppProcesses) {
                        if (procInfo.pid == pid) processName = procInfo.processName
                    }
                }
            } catch (e: java.lang.Exception) {
            }
        }
        return processName
    }

    @JvmStatic
    fun toNanos(timeInMillis: Long): Long {
        // One millisecond is 1,000,000 ns, so 5 becomes 5,000,000.
        return timeInMillis * 1000000
    }

    @JvmStatic
    fun toMillis(timeInNanos: Long): Double {
        // Division in Double keeps fractions, so 1,500,000 ns becomes 1.5 ms.
        return timeInNanos.toDouble() / 1000000
    }


    /**
     * Holds the seven /proc/stat columns in clock ticks. `total` is recomputed on each read from
     * the current fields.
     */
    class CpuTimes {
        var user: Long = 0
        var nice: Long = 0
        var system: Long = 0
        var idle: Long = 0
        var iowait: Long = 0
        var irq: Long = 0
        var softirq: Long = 0
        val total: Long
            get() = user + nice + system + idle + iowait + irq + softirq
    }
}
