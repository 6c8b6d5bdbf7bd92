package com.dorvitec.business.config

/** Resource ids of setting defaults; [unsetId] marks a setting whose default is a plain value. */
internal object ResourceIds {
    private const val UNSET = 0

    @JvmStatic
    fun unsetId(): Int = UNSET
}
