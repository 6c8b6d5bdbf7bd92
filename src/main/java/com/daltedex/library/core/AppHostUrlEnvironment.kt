package com.daltedex.library.core

/**
 * The server environments. These hosts are only defaults: the host in use is the setting that
 * [AppHostUrlManager.setEnvType] / the stored "current host" holds, so a run can point it anywhere.
 */
object AppHostUrlEnvironment {

    enum class EnvType(private val nativeHost: String, private val h5Host: String) {
        DEBUG("https://api-test.novel.invalid/", "https://h5-test.novel.invalid/"),
        RELEASE("https://api.novel.invalid/", "https://h5.novel.invalid/");

        fun getNative(): String = nativeHost
        fun getH5(): String = h5Host
    }

    enum class BuildType(val type: String) {
        DEBUG("debug"),
        RELEASE("release");

        @JvmName("getTypeName")
        fun getType(): String = type
    }
}
