/*
 * Measures how long this process stays alive and how often it stalls, keeping per-process counters
 * in the "space_process_lifetime_plan_a" store. init resolves the process name, saves its
 * collaborators and calls start. start reports the values left by the previous run, zeroes them
 * and launches the Ticker thread. The Ticker rewrites the alive duration on every tick and adds
 * long gaps to the suspend totals, and the next process start reports them. init must run before
 * anything else, because report and the thread dereference the store with !!.
 */
package com.elrerel.common.performance.processlife

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.elrerel.common.performance.AppInitTracker
import com.elrerel.common.performance.ReportChannel

@SuppressLint("StaticFieldLeak")
public object ProcessLifePlanA {
	
	/**
	 * Set when the object is first loaded, on the elapsedRealtime clock, which keeps counting
	 * through deep sleep. It is also the value saved as life_start_time.
	 */
	var startTime: Long = SystemClock.elapsedRealtime()
		private set
	private val processId: Int = Process.myPid()
	
	var processName: String? = null
		private set
	private var config: ReportChannel? = null
	private var appContext: Context? = null
	private var startupTimer: AppInitTracker? = null
	private var store: LifetimeStore? = null
	/**
	 * Makes start run its body once, so a repeated init neither reports again nor spawns a second
	 * thread.
	 */
	private var started = false
	
	fun init(context: Context, config: ReportChannel, initHelper: AppInitTracker) {
		this.processName = ProcessNameResolver.resolveMainProcessName(context)
		this.config = config
		this.appContext = context
		this.store = LifetimeStore(context, "space_process_lifetime_plan_a")
		this.startupTimer = initHelper
		start()
	}
	
	private fun start() {
		if (started) {
			return
		}
		started = true
		// Order matters: report reads the previous run's counters before resetCounters overwrites
		// them with this run's zeros.
		report(processName)
		resetCounters(processName)
		try {
			Thread(ProcessLifePlanA.Ticker).start()
		} catch (e: Exception) {
			if (config != null) {
				val info = HashMap<String, String>()
				info["planA"] = "1"
				config!!.report("Thread start exception", info)
			}
			e.printStackTrace()
		}
	}
	
	// Records the alive duration and counts gaps longer than three minutes as suspensions
	private object Ticker : Runnable {
		override fun run() {
			var lastTimeMillis = SystemClock.elapsedRealtime()
			while (true) {
				val current = SystemClock.elapsedRealtime()
				store!!.putLong(
					formatKey("alive_duration", processName),
					current - startTime
				)
				val diff = current - lastTimeMillis
				// 180000 ms. The longest sleep is 60 s, so a gap beyond this means the thread was
				// not running. For example, a 200000 ms gap adds 200000 to suspend_duration and 1
				// to suspend_count.
				if (diff > 60 * 3 * 1000) {
					store!!.addLong(formatKey("suspend_duration", processName), diff)
					store!!.addLong(formatKey("suspend_count", processName), 1L)
				}
				try {
					// Ticks every 1 s for the first minute, every 5 s up to five minutes, then
					// every 60 s.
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
				// Takes the start of this tick, so the next diff covers the sleep plus any stall.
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
		// With code "alive_duration" and process name "main", the key is
		// "p_life__alive_duration__main".
		return String.format("p_life__%s__%s", code, processName)
	}
	
	private fun report(processName: String?) {
		// An alive duration of 0 means no earlier run left data, so nothing is sent.
		if (store!!.getLong(formatKey("alive_duration", processName)) == 0L) {
			return
		}
		val parameter = HashMap<String, String>()
		parameter["life_start_time"] = store!!.getLong(formatKey("life_start_time", processName)).toString() + ""
		parameter["alive_duration"] = store!!.getLong(formatKey("alive_duration", processName)).toString() + ""
		parameter["suspend_duration"] = store!!.getLong(formatKey("suspend_duration", processName)).toString() + ""
		parameter["suspend_count"] = store!!.getLong(formatKey("suspend_count", processName)).toString() + ""
		parameter["android_version"] = Build.VERSION.SDK_INT.toString() + ""
		parameter["application_init_time_in_oneday"] = startupTimer!!.getInitCount().toString() + ""
		parameter["read_phone_enabled"] = (ContextCompat.checkSelfPermission(appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED).toString() + ""
		if (config != null) {
			config!!.report("B_PROCESS_LIFE_TIME_PLAN_A", parameter)
		}
	}
	
	
}
