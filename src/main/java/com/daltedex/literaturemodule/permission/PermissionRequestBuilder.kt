package com.daltedex.literaturemodule.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.daltedex.library.app.AppMaster

/**
 * Builder used to relate permission callbacks and Activity's lifecycle.
 */
class PermissionRequestBuilder {
	var rationale: ActivityPermissionRequest? = null
		private set
	private var requestCallback: PermissionMarker? = null
	private var resultCallback: SettingsResultCallback? = null
	private var grantResultCallback: PermissionListener? = null
	
	/**
	 * These start empty and must be filled before notifyRequestResult, permissions or
	 * dispatchResult run.
	 */
	private var allPermissions: LinkedHashSet<String> = LinkedHashSet()
	private var pendingPermissions: ArrayList<String> = ArrayList()
	private var grantedPermissions: ArrayList<String> = ArrayList()
	private var deniedPermissions: ArrayList<String> = ArrayList()
	private var rationalePermissions: ArrayList<String> = ArrayList()
	
	/**
	 * Each builder holds one kind of result callback, and dispatchResult notifies whichever is
	 * set.
	 */
	internal constructor(resultCallback: SettingsResultCallback) {
		this.resultCallback = resultCallback
	}
	
	internal constructor(resultCallback: PermissionListener) {
		this.grantResultCallback = resultCallback
	}
	
	
	/**
	 * Notify to the related callbacks that permission request finished.
	 */
	@RequiresApi(Build.VERSION_CODES.M)
	fun notifyRequestResult(activity: Activity) {
		// Do not notify when partial permissions are not requested yet.
		if (pendingPermissions.isEmpty()) {
			return
		}
		
		// Current request finished.
		val totalCount = allPermissions.count()
		// With pending cleared, a repeated call returns early, so results are collected once per
		// request.
		pendingPermissions.clear()
		
		// Update permission status
		val permissions = allPermissions
		permissions.forEach { permission ->
			if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				grantedPermissions.add(permission)
			}
		}
		
		// Each permission not granted goes into exactly one list: rationale if the system would
		// explain it again, otherwise denied. With 3 requested and 1 granted, the other 2 are
		// split.
		if (grantedPermissions.size != totalCount) {
			// TODO: Show a tip dialog to user if some permission requests were denied.
			// Or call denied() directly.
			allPermissions.filterNot {
				grantedPermissions.contains(it)
			}.forEach {
				if (activity.shouldShowRequestPermissionRationale(it)) {
					rationalePermissions.add(it)
				} else {
					deniedPermissions.add(it)
				}
			}
		}
	}
	
	/**
	 * Returns a copy in request order; changing it does not affect the builder.
	 */
	val permissions: ArrayList<String>
		get() = ArrayList(allPermissions)
	
	/**
	 * Tell to activity if we need to show extra prompt to user about why we need to request these permissions.
	 */
	@RequiresApi(Build.VERSION_CODES.M)
	fun showRationaleIfNeeded(activity: Activity): Boolean {
		// The activity's onCreate() maybe called by system after we request permissions from activity,
		// with no savedInstanceState. In order to request permissions only once when activity restored,
		// here checks if the permissions has already been requested.
		if (requestCallback?.requestCount ?: PermissionMarker.REQUEST_TIMES_NONE > 0) {
			// Already requested once, so no rationale is shown and the caller goes straight to
			// requesting.
			return false
		} else {
			requestCallback?.requestCount = PermissionMarker.REQUEST_TIMES_ONCE
		}
		
		// Returns true while the prompt is open. On dismissal the activity finishes and either
		// relaunches the request or delivers the result.
		rationale?.run {
			// Called when the rationale prompt is dismissed, tells if permissions need to be requested again.
			return !onFinish(activity) { needsRequest ->
				activity.finish()
				if (needsRequest) {
					launchRequestActivity()
				} else {
					dispatchResult()
				}
			}
		}
		return false
	}
	
	@RequiresApi(Build.VERSION_CODES.M)
	private fun launchRequestActivity() {
		// Started from the app context; start() adds NEW_TASK for that.
		PermissionActivity.start(AppMaster.getInstance().mainAppContext, START_PERMISSION_TYPE_PERMISSION)
	}
	
	/**
	 * Clears every callback and the global generalCallback, so a result is delivered once and this
	 * builder is not reused.
	 */
	private fun dispatchResult() {
		resultCallback?.let {
			if (allPermissions.size == grantedPermissions.size) {
				it.onGranted()
			} else {
				it.onDenied()
			}
			resultCallback = null
		}
		
		grantResultCallback?.let {
			if (allPermissions.size == grantedPermissions.size) {
				// All granted: the denied list is empty.
				it.onPermissionsDenied(deniedPermissions)
			} else {
				it.onPermissionsPartiallyDenied(rationalePermissions, deniedPermissions)
			}
			grantResultCallback = null
		}
		requestCallback = null
		rationale = null
		
		PermissionSettingsHelper.generalCallback = null
	}
}
