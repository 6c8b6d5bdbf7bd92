/*
 * Compares the version code stored in preferences with the running one to tell a first install
 * from an upgrade or an unchanged start. On a first install or an upgrade it reports device info
 * and version data, records the install type, and stores the new version; an unchanged version
 * does nothing.
 */
package com.daltedex.smartdialer.model;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.base.tplog.TPLog;
import com.daltedex.dialer.base.pref.PrefEssentialUtil;
import com.daltedex.dialer.base.pref.PrefUtil;
import com.daltedex.diagnose.upgrade.DiagnoseReporter;
import com.daltedex.library.analytics.EventReporter;
import com.daltedex.smartdialer.NovelApplication;

import java.util.HashMap;
import java.util.Map;

public class StartupVerifier {
    public static void verify(Context ctx) {
        TPLog.log("StartupVerifier", "init");

        String oldVersion = PrefEssentialUtil.getKeyString("apk_version", "");
        String newVersion = String.valueOf(NovelApplication.getVersionCode());
        TPLog.log("StartupVerifier", "oldVersion: " + oldVersion + ", newVersion: " + newVersion);

        // An empty stored version means no earlier run saved one, so this is treated as a fresh
        // install, with build type 1 and an empty old version.
        if (TextUtils.isEmpty(oldVersion)) {
            // Base info
            {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("base_build_type", 1);
                eventMap.put("base_manufacture", Build.MANUFACTURER);
                eventMap.put("base_model", Build.MODEL);
                EventReporter.INSTANCE.reportPath("path_base_info", eventMap);
            }

            {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("base_build_type", 1);
                eventMap.put("sp_old_version", "");
                DiagnoseReporter.checkVersion(eventMap);
            }

            //for the first time install
            onInstall(ctx);
            // The version is saved only after the install or upgrade hook, so if a hook throws,
            // the same branch runs again on the next start.
            DiagnoseReporter.saveVersion(newVersion, newVersion);
            PrefEssentialUtil.setKey("apk_version", newVersion);
        } else if (!oldVersion.equals(newVersion)) {
            // Base info
            {
                // Upgrade path, e.g. stored "120" and current code 121: it reports build type 2
                // with old version "120", onUpgrade records 120 as the last version, and "121" is
                // stored.
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("base_build_type", 2);
                eventMap.put("base_manufacture", Build.MANUFACTURER);
                eventMap.put("base_model", Build.MODEL);
                EventReporter.INSTANCE.reportPath("path_base_info", eventMap);
            }

            {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("base_build_type", 2);
                eventMap.put("sp_old_version", oldVersion);
                DiagnoseReporter.checkVersion(eventMap);
            }

            //for the update install
            onUpgrade(ctx, Integer.parseInt(oldVersion), Integer.parseInt(newVersion));
            DiagnoseReporter.saveVersion(newVersion, newVersion);
            PrefEssentialUtil.setKey("apk_version", newVersion);
        }
    }

    private static void onInstall(Context context) {
        TPLog.log("StartupVerifier", "onInstall");
        PrefUtil.setKey("install_type", 1);
    }

    private static void onUpgrade(Context context, int oldVersion, int newVersion) {
        TPLog.log("StartupVerifier", "onUpgrade");
        PrefUtil.setKey("install_type", 2);
        // Stored as an int, unlike apk_version, which holds the version as a string.
        PrefEssentialUtil.setKey("apk_last_version", oldVersion);
    }
}
