/*
 * Lists the preference keys for privacy settings, each giving its SharedPreferences key and the
 * default readers use when nothing is stored. Every key is the constant's own name from toString.
 * Renaming a constant therefore leaves values saved under the old name unread.
 */
package com.garsalia.components.info.settings

enum class SettingEntry : PrivacySetting {
    /*
     * 用户是否接受隐私政策。
     */
    ACCEPT_USER_PRIVACY_POLICY {
        override fun getKey(): String {
            return toString()
        }

        // Defaults are returned as Any and readers cast them, so each default's type must match
        // how its key is read: Boolean for this and the two ENABLE entries, String for the rest.
        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return false
        }
    },

    /**
     * 用户当前所属区域。
     */
    USER_CURRENT_COUNTRY_REGIONS {
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return ""
        }
    },

    /*
     * 是否允许收集用户隐私数据，默认值与传入值相反。
     */
    ENABLE_PRIVACY_DP_COLLECT {
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            // Inverts the flag, so true gives false; ENABLE_SUBSCRIBE_ADVERTISEMENT does the same.
            return !checkBoxChecked
        }
    },

    /*
     * 是否允许订阅广告，默认值与传入值相反。
     */
    ENABLE_SUBSCRIBE_ADVERTISEMENT {
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return !checkBoxChecked
        }
    },

    /**
     * 定义首选项的键：美国地区的地区区域设置
     */
    COUNTRY_REGIONS_US_LOCALE_COUNTRY {
        // These three per-region entries are the countrySetting values of PrivacyCountryRegions
        // US, EEA and OTHER, and each defaults to an empty string.
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return ""
        }
    },

    /**
     * 定义首选项的键：欧盟地区的地区区域设置
     */
    COUNTRY_REGIONS_EEA_LOCALE_COUNTRY {
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return ""
        }
    },

    /**
     * 定义首选项的键：其他地区的地区区域设置
     */
    COUNTRY_REGIONS_OTHER_LOCALE_COUNTRY {
        override fun getKey(): String {
            return toString()
        }

        override fun getDefaultValue(checkBoxChecked: Boolean): Any {
            return ""
        }
    }
}
