/*
 * Wraps one private SharedPreferences file named by the constructor argument and offers get, put
 * and add helpers for Long and Int values. Every helper swallows exceptions, so a failed read
 * returns the supplied default and a failed write is dropped. The plan objects each keep one
 * instance on their own file and build their counters on it.
 */
package com.elrerel.common.performance.processlife

import android.content.Context
import android.content.SharedPreferences

public class LifetimeStore(context: Context, private val mFileName: String) {
	private val appContext: Context
	private val prefs: SharedPreferences?
	
	public fun getLong(key: String): Long {
		// A missing key reads as 0, which the plan reports treat as "nothing recorded".
		return getLongOrDefault(key, 0)
	}
	
	public fun getLongOrDefault(key: String, defaultValue: Long): Long {
		var value = defaultValue
		if (prefs != null) {
			try {
				value = prefs.getLong(key, defaultValue)
			} catch (e: Exception) {
				//defensive
			}
		}
		return value
	}
	
	public fun putLong(key: String, value: Long) {
		if (prefs != null) {
			try {
				prefs.edit().putLong(key, value).apply()
			} catch (e: Exception) {
				//defensive
			}
		}
		
	}
	
	/**
	 * Read-then-write. An absent key counts as 0, so storing 5 and adding 3 gives 8. apply()
	 * updates the in-memory value at once, so the next get sees it before the disk write finishes.
	 */
	public fun addLong(key: String, deltaValue: Long) {
		val value = getLong(key)
		putLong(key, value + deltaValue)
	}
	
	public fun getInt(key: String, defaultValue: Int): Int {
		var value = defaultValue
		if (prefs != null) {
			try {
				value = prefs.getInt(key, defaultValue)
			} catch (e: Exception) {
				//defensive
			}
		}
		return value
	}
	
	public fun putInt(key: String, value: Int) {
		if (prefs != null) {
			try {
				prefs.edit().putInt(key, value).apply()
			} catch (e: Exception) {
				//defensive
			}
		}
	}
	
	init {
		// Only the application context is kept, so an Activity passed in is not held.
		this.appContext = context.getApplicationContext()
		this.prefs = appContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE)
	}
}
