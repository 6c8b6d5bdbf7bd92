/*
 * A short-lived activity hosts permission requests for callers that have no Activity of their own.
 * start() launches it with a type extra, and onCreate chooses the overlay, write-settings or
 * runtime-permission request for that type. The result arrives in onActivityResult or
 * onRequestPermissionsResult, is reported to callbacks stored in PermissionSettingsHelper, and the
 * activity then finishes. Those callbacks must be set before start() is called, because the
 * activity reads them from the helper and not from the intent. Below Android 6.0 each entry point
 * returns or finishes at once.
 */
package com.daltedex.literaturemodule.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.logger.Logger

/**
 * Values placed under KEY_TYPE by start() and matched in onCreate to choose which request to make.
 */
const val START_PERMISSION_TYPE_PERMISSION = 1
const val START_PERMISSION_TYPE_WRITE_SETTINGS = 2
const val START_PERMISSION_TYPE_OVERLAY = 3

private const val KEY_TYPE = "TYPE"

/**
 * App's general dynamic permission request activity.
 */
class PermissionActivity : Activity() {
	companion object Starter {
		/**
		 * Does nothing below API 23. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as
		 * the application context start it.
		 */
		fun start(context: Context, startType: Int) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return
			}
			val intent = Intent(context, PermissionActivity::class.java)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			intent.putExtra(KEY_TYPE, startType)
			context.startActivity(intent)
		}
	}
	
	
	/**
	 * Any touch closes the activity and consumes the event.
	 */
	override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		finish()
		return true
	}
	
	/**
	 * The request code is not checked. Each runtime result goes to generalCallback, which rebuilds
	 * its granted, denied and rationale lists from the current permission state.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			finish()
			return
		}
		
		// Notify permission request result
		PermissionSettingsHelper.generalCallback?.notifyRequestResult(this)
		
		finish()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			finish()
			return
		}
		
		// Code 2 and code 3 match the codes passed to the helper in onCreate. Each callback is
		// cleared after it runs, so it fires at most once.
		if (requestCode == 2) {
			if (PermissionSettingsHelper.isWriteSettingsGranted()) {
				PermissionSettingsHelper.writeSettingsCallback?.onGranted()
			} else {
				PermissionSettingsHelper.writeSettingsCallback?.onDenied()
			}
			PermissionSettingsHelper.writeSettingsCallback = null
		} else if (requestCode == 3) {
			if (PermissionSettingsHelper.isOverlayPermissionGranted()) {
				PermissionSettingsHelper.overlayCallback?.onGranted()
			} else {
				PermissionSettingsHelper.overlayCallback?.onDenied()
			}
			PermissionSettingsHelper.overlayCallback = null
		}
		finish()
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		StatusBarUtil.setStatusBarTransparent(this)
		StatusBarUtil.setStatusBarColor(this, ResUtils.getColor(R.color.white), 0)
		window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
		super.onCreate(savedInstanceState)
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			finish()
			return
		}
		
		// A missing extra defaults to 1, the runtime-permission type.
		val requestType = intent.getIntExtra(KEY_TYPE, 1)
		when (requestType) {
			START_PERMISSION_TYPE_OVERLAY -> {
				PermissionSettingsHelper.requestOverlayPermission(this, 3)
			}
			START_PERMISSION_TYPE_WRITE_SETTINGS -> {
				PermissionSettingsHelper.requestWriteSettingsPermission(this, 2)
			}
			START_PERMISSION_TYPE_PERMISSION -> {
				val request = PermissionSettingsHelper.generalCallback
				// Without a stored callback there are no permissions to request, so the activity
				// closes.
				if (request == null) {
					Logger.logError("PermissionUtils", "request permissions failed")
					finish()
					return
				}
				
				request?.rationale?.request(this)
				// When a rationale is being handled, onCreate returns here and leaves the activity
				// open without requesting permissions.
				if (PermissionSettingsHelper.generalCallback?.showRationaleIfNeeded(this) == true) {
					return
				}
				
				// An empty permission list would give nothing to request, so the activity
				// finishes.
				if ((PermissionSettingsHelper.generalCallback?.permissions?.size ?: 0) <= 0) {
					finish()
					return
				}
				
				// If the request throws, the activity finishes instead of staying open with no
				// request.
				try {
					requestPermissions(PermissionSettingsHelper.generalCallback!!.permissions.toTypedArray(), 1)
				} catch (e: Throwable) {
					finish()
				}
			}
		}
	}
}
