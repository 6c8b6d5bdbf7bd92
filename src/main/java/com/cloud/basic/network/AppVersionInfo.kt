/*
 * Reports the device locale and the app's version code and name, caching the version values in the
 * in-memory KeyValueStore. Each version getter checks the store first and asks the PackageManager
 * only on a miss. It then writes the result back, so later reads skip the lookup. Lookup failures
 * are swallowed and become fallback values instead of exceptions.
 */
package com.cloud.basic.network

import android.content.pm.PackageManager
import com.cloud.basic.Cloud
import java.util.Locale

object AppVersionInfo {

    private var versionCodeKey = "version_code"


    private var versionNameKey = "version_name"

    /**
     * @return 设备Locale，如zh-CN
     */
    val localeTag: String
        get() {
            val locale = Locale.getDefault()
            // Joins language and country with a dash, so zh and CN give zh-CN. A locale with no
            // country gives a trailing dash, as in en-.
            return locale.language + "-" + locale.country
        }

    /**
     * @return 返回应用版本号versionCode
     * 获取失败，则返回0
     */
    val versionCode: Int
        get() {
            var code = 0
            try {
                // A stored -1 cannot occur, because only codes of zero or more are saved, so -1
                // marks a cache miss.
                code = KeyValueStore.instance.getInt(versionCodeKey, -1)
                if (code == -1) {
                    code = Cloud.getContext().packageManager.getPackageInfo(Cloud.getContext().packageName, 0).versionCode

                    //only save value>=0
                    if (code >= 0) {
                        KeyValueStore.instance.putInt(versionCodeKey, code)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // On failure the result is 0 and nothing is cached, so the next read tries the
                // package lookup again.
                code = 0
            } catch (re: RuntimeException) {
                code = 0
            }

            return code
        }

    /**
     * @return 返回应用版本号versionName，获取失败，则返回"null"字符串
     */
    val versionName: String
        get() {
            var versionName = "null"
            try {
                val localName = KeyValueStore.instance.getString(versionNameKey)
                // getString returns an empty string for an absent key, so emptiness is the test
                // for a cache miss.
                if (localName.isEmpty()) {
                    val pi = Cloud.getContext().packageManager.getPackageInfo(Cloud.getContext().packageName, 0)
                    // When the package info has no versionName, the getter returns the "null" text
                    // at once and caches nothing.
                    versionName = pi.versionName ?: return versionName
                    if (null != versionName) {
                        KeyValueStore.instance.putString(versionNameKey, versionName)
                    }
                } else {
                    versionName = localName
                }
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (re: RuntimeException) {
            }

            return versionName
        }
}
