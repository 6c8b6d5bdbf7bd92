package com.daltedex.library.app

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * The application and its build facts for the library: set by the Application through [init]
 * (it reuses what [AppCompat] holds when only that was set).
 */
class AppMaster private constructor() {

    private var application: Application? = null

    val app: Application
        get() = application ?: AppCompat.getInstance().app
            ?: throw IllegalStateException("AppMaster.init(application) was not called")

    val context: Context
        get() = app

    val mainAppContext: Context
        get() = app.applicationContext ?: app

    /** The channel the build was made for (the manifest meta-data "CHANNEL", else "default"). */
    fun getCode(): String = metaData("CHANNEL") ?: "default"

    /** When the build was made (meta-data "BUILD_TIME"), else the install time of this package. */
    fun getTime(): String = metaData("BUILD_TIME")
        ?: app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime.toString()

    /** The source branch of the build (meta-data "BUILD_BRANCH"), else the version name. */
    fun getName(): String = metaData("BUILD_BRANCH")
        ?: (app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "")

    private fun metaData(key: String): String? = try {
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: Exception) {
        null
    }

    companion object {
        private val INSTANCE = AppMaster()

        @JvmStatic
        fun getInstance(): AppMaster = INSTANCE

        @JvmStatic
        fun init(application: Application) {
            INSTANCE.application = application
            AppCompat.init(application)
        }
    }
}
