/*
 * Reads and writes the stored privacy choices in a SharedPreferences file obtained from
 * PreferencesFactory under the name in prefsName, with SettingEntry supplying each key and
 * default. Reads fall back to SettingEntry.getDefaultValue when a key is absent. Both setters
 * store with commit, which writes synchronously before returning.
 */
package com.garsalia.components.info.settings

import android.content.Context
import android.content.SharedPreferences
import com.elrerel.components.prefs.PreferencesFactory

class PrivacyPolicySettings(context: Context) {
    /**
     * prefsName starts as a non-null string and nothing shown reassigns it, so the !! receives a
     * value.
     */
    private val prefs: SharedPreferences = PreferencesFactory.get(context, prefsName!!)

    /**
     * 用户当前所属区域
     */
    fun getUserCurrentCountryRegions(): String? {
        // With no stored region the result is "", and the flag passed to getDefaultValue plays no
        // part for this entry.
        return prefs.getString(
            SettingEntry.USER_CURRENT_COUNTRY_REGIONS.getKey(),
            SettingEntry.USER_CURRENT_COUNTRY_REGIONS.getDefaultValue(true) as String
        )
    }

    /**
     * 是否允许订阅广告
     */
    fun isSubscribeAdvertisementEnabled(value: Boolean): Boolean {
        // With no stored value this returns the opposite of value, because the entry's default
        // inverts its argument: passing true gives false.
        return prefs.getBoolean(
            SettingEntry.ENABLE_SUBSCRIBE_ADVERTISEMENT.getKey(),
            SettingEntry.ENABLE_SUBSCRIBE_ADVERTISEMENT.getDefaultValue(value) as Boolean
        )
    }

    /**
     * 是否允许收集用户隐私信息
     */
    fun isPrivacyDpCollectEnabled(value: Boolean): Boolean {
        return prefs.getBoolean(
            SettingEntry.ENABLE_PRIVACY_DP_COLLECT.getKey(),
            SettingEntry.ENABLE_PRIVACY_DP_COLLECT.getDefaultValue(value) as Boolean
        )
    }

    fun setSubscribeAdvertisement(newValue: Boolean ) {
        prefs.edit().putBoolean(
            SettingEntry.ENABLE_SUBSCRIBE_ADVERTISEMENT.getKey(),
            newValue
        ).commit()
    }

    fun setPrivacyDpCollect(newValue: Boolean ) {
        prefs.edit().putBoolean(
            SettingEntry.ENABLE_PRIVACY_DP_COLLECT.getKey(),
            newValue
        ).commit()
    }

    companion object {
        /**
         * Preferences文件名
         */
        private var prefsName: String? = "settings_privacy_policy"
    }
}
