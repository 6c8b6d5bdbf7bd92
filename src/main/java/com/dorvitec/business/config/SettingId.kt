/*
 * Enumerates setting ids, each with an index, a fallback value, a resource id and a SettingType.
 * getDefaultValue reads the resource only when its id differs from ResourceIds.unsetId(). Every
 * current entry uses unsetId(), so the fallbacks "" or 0 are returned.
 */
package com.dorvitec.business.config

import android.content.Context

enum class SettingId(
    val index: Int,
    private val mDefaultObj: Any,
    private val mDefaultResourceId: Int,
    private val mSettingType: SettingType
) {
    ACTIVATE_IDENTIFIER(0, "", ResourceIds.unsetId(), SettingType.STRING),
    ACTIVATE_TOKEN(1, "", ResourceIds.unsetId(), SettingType.STRING),
    REFERRER(2, "", ResourceIds.unsetId(), SettingType.STRING),
    LAST_ACTIVATE_VERSION(3, 0, ResourceIds.unsetId(),  SettingType.INTEGER),
    ACTIVATE_OLD_TOKEN(4, "", ResourceIds.unsetId(), SettingType.STRING);

    /**
     * The key is the constant's own name, so REFERRER uses "REFERRER" and renaming a constant
     * changes its key.
     */
    val baseKey: String get() = this.name

    fun getDefaultValue(context: Context): Any? {
        val defaultObj = mDefaultObj
        return if (ResourceIds.unsetId() != mDefaultResourceId) {
            mSettingType.getDefaultValue(context, mDefaultResourceId)
        } else {
            defaultObj
        }
    }

    companion object
}
