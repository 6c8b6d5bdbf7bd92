/*
 * Defines metadata entries, each computing its own value from a Context, and serializes all of
 * them into one JSON object string keyed by constant name. Adding a constant with its own getValue
 * adds a key to toJson's output with no other change.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import org.json.JSONException
import org.json.JSONObject

enum class MetaData {
    installer {
        override fun getValue(context: Context): String? {
            var value = ""

            val pm = context.packageManager
            val applicationInfo: ApplicationInfo = try {
                pm.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                // If the app's own package cannot be found, the empty string is returned at once.
                return value
            }

            // A null installer name keeps the empty string.
            value = pm.getInstallerPackageName(applicationInfo.packageName) ?: value
            return value

        }
    }
    , gp_version {
        override fun getValue(context: Context): String? {
            return Utils.getAppVersionName(context)
        }
    }
    ;

    /**
     * The constant's name, so the keys are "installer" and "gp_version".
     */
    fun getKey(): String {
        return this.toString()
    }

    abstract fun getValue(context: Context): String?

    companion object {

        fun toJson(context: Context): String {
            val jsonObj = JSONObject()
            for (metaData in values()) {
                try {
                    // getValue runs twice here, and null becomes "", so with nothing found the
                    // output is {"installer":"","gp_version":""}.
                    jsonObj.put(metaData.getKey(), if (metaData.getValue(context) == null) "" else metaData.getValue(context))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return jsonObj.toString()
        }
    }



}
