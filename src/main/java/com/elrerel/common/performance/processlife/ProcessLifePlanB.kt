/*
 * Tracks process lifetime in its own "space_process_lifetime_plan_b" store and adds a wall-clock
 * heartbeat that decides whether a start begins a new period. start reads the last heartbeat. If
 * it is older than 15 s, the previous period is reported and reset; otherwise startTime is
 * restored from the stored life_start_time and the period keeps accumulating. Two threads then
 * run. LiveTimeWriter stamps System.currentTimeMillis every second. AliveMonitor updates alive
 * duration, last alive time and the suspend totals on a 1 s, 5 s, 60 s schedule. init must run
 * first, because the threads and report dereference the store with !!.
 */
package com.elrerel.common.performance.processlife

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.elrerel.common.performance.AppInitTracker
import com.elrerel.common.performance.ReportChannel

@SuppressLint("StaticFieldLeak")
public object ProcessLifePlanB {
	
	/**
	 * Overwritten in start when a period is continued, so alive_duration then counts from the
	 * restored start, not from this load.
	 */
	var startTime: Long = SystemClock.elapsedRealtime()
		private set
	private val processId: Int = Process.myPid()
	
	private var config: ReportChannel? = null
	var processName: String? = null
		private set
	private var appContext: Context? = null
	private var startupTimer: AppInitTracker? = null
	private var store: LifetimeStore? = null
	private var started: Boolean = false
	
	fun init(context: Context, monitorConfig: ReportChannel, helper: AppInitTracker) {
		this.processName = ProcessNameResolver.resolveMainProcessName(context)
		this.config = monitorConfig
		this.startupTimer = helper
		this.appContext = context
		this.store = LifetimeStore(context, "space_process_lifetime_plan_b")
		start()
	}
	
	private fun start() {
		if (started) {
			return
		}
		started = true
		// A recent heartbeat means the previous period is still running, so it is continued instead of reported
		val liveTime = store!!.getLongOrDefault("live_track_known_last_live_time", 0)
		Log.i("ProcessAlive-PlanB", "fixPeriodNumberIfNeed: ${System.currentTimeMillis() - liveTime}")
		// 15000 ms, roughly fifteen missed one-second stamps. For example, a restart 4 s after the
		// last stamp takes the else branch and continues the period.
		if (System.currentTimeMillis() - liveTime > 1000 * 15) {
			report(processName)
			resetCounters(processName)
		} else {
			// Falls back to this load's own startTime when no life_start_time is stored.
			startTime = store!!.getLongOrDefault(formatKey("life_start_time", processName), startTime)
		}
		try {
			Thread(LiveTimeWriter).start()
		} catch (e: Exception) {
			if (config != null) {
				val parameters = HashMap<String, String>()
				parameters["planB"] = "1"
				config!!.report("Thread start exception", parameters)
			}
			e.printStackTrace()
		}
		Thread(AliveMonitor).start()
	}
	
	private object LiveTimeWriter : Runnable {
		override fun run() {
			while (true) {
				// This key has no process name in it, so every process writing to this store
				// shares one heartbeat.
				store!!.putLong("live_track_known_last_live_time", System.currentTimeMillis())
				try {
					Thread.sleep(1000)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				
			}
		}
	}
	
	private object AliveMonitor : Runnable {
		override fun run() {
			var lastTimeMillis = SystemClock.elapsedRealtime()
			while (true) {
				val current = SystemClock.elapsedRealtime()
				store!!.putLong(formatKey("alive_duration", processName), current - startTime)
				
				// Stored on the elapsedRealtime clock, not the wall clock the heartbeat uses.
				store!!.putLong(formatKey("last_alive_time", processName), current)
				// The threshold is 180000 ms. For example, with lastTimeMillis 1000 and current
				// 201000, the gap of 200000 is added to suspend_duration and suspend_count goes up
				// by 1.
				if (current - lastTimeMillis > 60 * 3 * 1000) {
					store!!.addLong(formatKey("suspend_duration", processName), current - lastTimeMillis)
					store!!.addLong(formatKey("suspend_count", processName), 1)
				}
				try {
					if (current - startTime < 1000 * 60) {
						Thread.sleep(1000)
					} else if (current - startTime < 1000 * 60 * 5) {
						Thread.sleep(1000 * 5)
					} else {
						Thread.sleep(1000 * 60)
					}
				} catch (e: InterruptedException) {
					e.printStackTrace()
				}
				lastTimeMillis = current
			}
		}
	}
	
	private fun resetCounters(processName: String?) {
		store?.putLong(formatKey("life_start_time", processName), startTime)
		store?.putLong(formatKey("alive_duration", processName), 0)
		store?.putLong(formatKey("suspend_duration", processName), 0)
		store?.putLong(formatKey("suspend_count", processName), 0)
	}
	
	private fun formatKey(code: String, processName: String?): String {
		return String.format("p_life__%s__%s", code, processName)
	}
	
	private fun report(processName: String?) {
		// Skips the report when the stored alive duration is 0, as after a reset with no tick
		// since.
		if (store!!.getLong(formatKey("alive_duration", processName)) == 0L) {
			return
		}
		val parameter = HashMap<String, String>()
		parameter["life_start_time"] = store!!.getLong(formatKey("life_start_time", processName)).toString() + ""
		parameter["alive_duration"] = store!!.getLong(formatKey("alive_duration", processName)).toString() + ""
		parameter["suspend_duration"] = store!!.getLong(formatKey("suspend_duration", processName)).toString() + ""
		parameter["suspend_count"] = store!!.getLong(formatKey("suspend_count", processName)).toString() + ""
		parameter["android_version"] = Build.VERSION.SDK_INT.toString() + ""
		parameter["read_phone_enabled"] = (ContextCompat.checkSelfPermission(appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED).toString() + ""
		parameter["application_init_time_in_oneday"] = startupTimer!!.getInitCount().toString() + ""
		// config is set by init before start runs, so it is non-null here.
		config!!.report("B_PROCESS_LIFE_TIME_PLAN_B", parameter)
	}
	
	
}
