package com.daltedex.literaturemodule.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.daltedex.library.core2.DeviceInfoHolder

/**
 * Whether the app holds a runtime permission, asked of the application's context.
 */
object PermissionUtils {
    @JvmStatic
    fun hasPermission(permission: String): Boolean {
        val context = DeviceInfoHolder.getInstance().context ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
