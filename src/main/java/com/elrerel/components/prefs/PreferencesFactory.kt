/*
 * Hands out one SharedPreferences per name, choosing on first request between the provider-backed
 * ContentSharedPreferences and the file-backed LocalSharedPreferences and caching the result. The
 * choice rests on whether the current process name contains a colon, worked out once and reused
 * afterwards. getPreferences wraps the lookup, timing it and logging the time when PrefsStatus is
 * enabled.
 */
package com.elrerel.components.prefs

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.text.TextUtils
import android.util.Log

object PreferencesFactory {
    /**
     * Keyed by name only, so the first call for a name fixes its implementation; later calls get
     * the cached object whatever ifTryContentProvider they pass.
     */
    private val cache = HashMap<String, SharedPreferences>()
    private var useContentPreferences: Boolean? = null
    /**
     * 获取优先使用ContentProvider的
     */
    @JvmStatic
    fun get(context: Context, name: String): SharedPreferences {
        return getPreferences(context, name, true)
    }

    /**
     * Synchronized, so the cache and the lazily set useContentPreferences, which is only reached
     * from here, are touched by one thread at a time.
     */
    @Synchronized
    private fun getOrCreate(
        context: Context,
        name: String,
        ifTryContentProvider: Boolean
    ): SharedPreferences {
        return if (cache.containsKey(name)) {
            cache[name]!!
        } else {
            if (ifTryContentProvider && isContentProviderUsable(context)) {
                ContentSharedPreferences(
                    context,
                    name
                )
            } else {
                LocalSharedPreferences(
                    context,
                    name
                )
            }.also {
                cache[name] = it
            }
        }
    }

    fun getPreferences(
        context: Context,
        name: String,
        ifTryContentProvider: Boolean
    ): SharedPreferences {
        val t0 = System.currentTimeMillis()
        val sp = getOrCreate(context, name, ifTryContentProvider)
        if (PrefsStatus.getEnabled()) {
            Log.i("Preference", "time to create preference: $name: ${System.currentTimeMillis() - t0}")
        }
        return sp
    }

    private fun isContentProviderUsable(context: Context): Boolean {
        if (null == useContentPreferences) {
            val processName = getProcessName(context, Process.myPid())
            // For example, a process named "app:sync" gives indexOf 3, so true; "app" gives -1, so
            // false; a null or empty name gives false.
            useContentPreferences = if (TextUtils.isEmpty(processName)) false else processName!!.indexOf(":") >= 0
        }
        if (PrefsStatus.getEnabled()) {
            Log.i("Preference", "useContentPreferences? $useContentPreferences")
        }
        return useContentPreferences!!
    }

    private fun getProcessName(context: Context, pid: Int): String? {
        var manager: ActivityManager? = null
        try {
            manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        } catch (e: Exception) {
        }
        if (manager == null) {
            return null
        }
        var runningApps: List<ActivityManager.RunningAppProcessInfo>? = null
        try {
            runningApps = manager.runningAppProcesses
        } catch (e: Exception) {
        }
        if (runningApps == null) {
            return null
        }
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        // An empty string rather than null means the pid was not found among the running
        // processes; the caller treats both as false.
        return ""
    }
}
