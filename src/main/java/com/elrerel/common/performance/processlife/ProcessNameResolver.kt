/*
 * Finds the current process's name from up to three sources tried in order: the API 28+
 * Application call, reflection on ActivityThread, then a pid match in the running processes list.
 * It also derives a non-null, colon-free form used for store keys.
 */
package com.elrerel.common.performance.processlife

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

public object ProcessNameResolver {
	
	/**
	 * Returns null when every source fails.
	 */
	public fun resolveProcessName(context: Context): String? {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName()
		}
		try {
			val activityThread = Class.forName("android.app.ActivityThread")
			val getCurrentProcessName = activityThread.getMethod("currentProcessName")
			// The method is static, so it is invoked with a null receiver. A null or blank result
			// falls through to the next source.
			val pname = getCurrentProcessName(null) as? String
			if (!pname.isNullOrBlank()) {
				return pname
			}
		} catch (e: Exception) {
			// fall back to the running processes list
		}
		val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
		if (activityManager != null) {
			val processes = activityManager.runningAppProcesses
			if (processes != null) {
				val myPid = Process.myPid()
				processes.forEach {
					if (it.pid == myPid) {
						return it.processName
					}
				}
			}
		}
		return null
	}
	
	
	/**
	 * 将非法字符替换为main
	 */
	fun resolveMainProcessName(context: Context): String {
		// For example, "com.example:push" becomes "com.examplemainpush", and a null name becomes
		// "main".
		return (ProcessNameResolver.resolveProcessName(context)?.replace(":", "main")
				?: "main")
	}
	
	
}
