/*
 * Builds a JSON report of installed packages that expose an activity for either of two fixed
 * intent actions. queryReferrerPackages asks the PackageManager about both actions and merges the
 * package names into one set, collectReferrerPackages turns a null result into an empty set, and
 * buildReferrerInfo looks each name up and records its version code, version name and first
 * install time. A failure on either query or on one package is printed and skipped, so the array
 * holds whatever succeeded and may be empty.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object ReferrerPackages {

    /**
     * Each element carries pkg, v_code, v_name and inst_ts (first install time in milliseconds);
     * element order follows HashSet iteration, not install order.
     */
    fun buildReferrerInfo(context: Context): JSONArray {
        val arr = JSONArray()
        val pkg = collectReferrerPackages(context)
        if (isNotEmpty(pkg)) {
            pkg.forEach {
                try {
                    // A package removed between the query and this call throws
                    // NameNotFoundException, which the catch below prints before moving on to the
                    // next name.
                    val info = context.packageManager.getPackageInfo(it, 0)
                    if (info != null) {
                        val versionCode = info.versionCode
                        val versionName = info.versionName
                        val firstInstallTime = info.firstInstallTime
                        val obj = JSONObject()
                        obj.put("pkg", it)
                        obj.put("v_code", versionCode)
                        obj.put("v_name", versionName)
                        obj.put("inst_ts", firstInstallTime)
                        arr.put(obj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return arr
    }

    private fun collectReferrerPackages(context: Context): HashSet<String> {
        val result = HashSet<String>()
        val packages = queryReferrerPackages(context)
        // Copying into a fresh set means callers always get a non-null set, even when neither
        // query found anything.
        if (packages != null && isNotEmpty(packages)) {
            result.addAll(packages)
        }
        return result
    }

    private fun queryReferrerPackages(context: Context?): HashSet<String>? {
        if (context == null) return null
        var packages: HashSet<String>? = null
        val intent =
            Intent("com.gardavio.android.armada.action.ACTION_ARMADA_REFERRER")
        try {
            // Flags 0 matches on the action alone; each ResolveInfo adds its activity's package,
            // and the set drops duplicates when one package has several matching activities.
            val receiver = context.packageManager.queryIntentActivities(intent, 0)
            if (isNotEmpty(receiver)) {
                packages = HashSet()
                for (info in receiver) {
                    packages.add(info.activityInfo.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val mediationIntent =
            Intent("com.mobutils.android.mediation.action.ACTION_MEDIATION_REFERRER")
        try {
            val mediationReceivers = context.packageManager.queryIntentActivities(mediationIntent, 0)
            if (isNotEmpty(mediationReceivers)) {
                // Reuses the set from the first query, or creates one when that query found
                // nothing or threw, so results from both actions end up together.
                packages = packages ?: HashSet()
                for (info in mediationReceivers) {
                    packages.add(info.activityInfo.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null, not empty, when neither action resolved to any activity.
        return packages
    }

    private fun isNotEmpty(collection: Collection<*>?): Boolean {
        return collection != null && collection.isNotEmpty()
    }
}
