package com.dorvitec.business.config

/** The value a string setting has before anything is stored: every string SettingId defaults to "". */
class DefaultSettings private constructor() {
    fun getDefault(): String? = ""

    companion object {
        @JvmStatic
        val instance: DefaultSettings = DefaultSettings()
    }
}
