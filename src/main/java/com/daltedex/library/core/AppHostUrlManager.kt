/*
 * Picks the base host the app talks to. A chosen environment is saved in PreferenceStore as its
 * native host string, and every read goes back to that stored string. When nothing is stored, the
 * default build type supplies the host: getNativeForBuildType gives it for native requests and
 * getH5UrlForBuildType for H5 pages. getEnvType and getCurrentH5Host work out the environment from
 * the stored string, so they only reflect a choice after setEnvType has run.
 */
package com.daltedex.library.core

import android.text.TextUtils
import com.daltedex.library.utils.PreferenceStore

object AppHostUrlManager {

    private const val sCurrentHostHolder = "KEY_CURRENT_HOST_454675869709887654"

    private fun getH5UrlForBuildType(type: AppHostUrlEnvironment.BuildType): String {
        return when (type) {
            AppHostUrlEnvironment.BuildType.DEBUG -> {
                AppHostUrlEnvironment.EnvType.DEBUG.getH5()
            }
            AppHostUrlEnvironment.BuildType.RELEASE -> {
                AppHostUrlEnvironment.EnvType.RELEASE.getH5()
            }
        }
    }

    /**
     * Returns the first BuildType whose getType() is "release", or RELEASE if none matches, so
     * with nothing stored the release hosts are used.
     */
    private fun getDefaultBuildType(): AppHostUrlEnvironment.BuildType {
        AppHostUrlEnvironment.BuildType.values()
                .forEach {
                    if ("release" == it.getType()) {
                        return it
                    }
                }
        return AppHostUrlEnvironment.BuildType.RELEASE
    }

    fun setEnvType(envType: AppHostUrlEnvironment.EnvType) {
        PreferenceStore.putString(sCurrentHostHolder,envType.getNative())
    }

    fun getEnvType(): AppHostUrlEnvironment.EnvType {
        // Any stored value other than RELEASE's native host maps to DEBUG. With nothing stored,
        // getCurrentHost returns the default build type's native host instead.
        return when(getCurrentHost()){
            AppHostUrlEnvironment.EnvType.RELEASE.getNative()->AppHostUrlEnvironment.EnvType.RELEASE
            else->AppHostUrlEnvironment.EnvType.DEBUG
        }
    }

    fun getCurrentHost(): String {
        val nativeHost = PreferenceStore.getString(sCurrentHostHolder)
        return if (TextUtils.isEmpty(nativeHost)) {
            getNativeForBuildType(getDefaultBuildType())
        } else {
            nativeHost
        }
    }

    /** The host the app's requests go to now (the stored setting, else the build type's default). */
    fun getHostUrl(): String = getCurrentHost()

    fun getCurrentH5Host(): String {
        val nativeHost = PreferenceStore.getString(sCurrentHostHolder)
        // The H5 host is never stored itself; it comes from the env type that matches the stored
        // native host.
        return if (TextUtils.isEmpty(nativeHost)) {
            getH5UrlForBuildType(getDefaultBuildType())
        } else {
            getEnvType().getH5()
        }
    }

    private fun getNativeForBuildType(type: AppHostUrlEnvironment.BuildType): String {
        return when (type) {
            AppHostUrlEnvironment.BuildType.DEBUG -> {
                AppHostUrlEnvironment.EnvType.DEBUG.getNative()
            }
            AppHostUrlEnvironment.BuildType.RELEASE -> {
                AppHostUrlEnvironment.EnvType.RELEASE.getNative()
            }
        }
    }
}
