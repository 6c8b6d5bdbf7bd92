/*
 * Detects Huawei and Xiaomi systems from build properties, the manufacturer string, a MIUI class
 * and the set of installed launcher apps. System properties are read through reflection on Build,
 * and the MIUI result is cached after its first check. The launcher package set is filled lazily
 * by the first install check and reused by later ones.
 */
package com.cloud.opa.push2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.cloud.basic.Cloud;
import com.cloud.basic.log.SdkLog;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public class VendorDetector  {
    private static HashSet<String> launcherPackages = new HashSet<>();
    private static Boolean            cachedMiui       = null;

    /**
     * Collects the package of every activity that answers the launcher intent; on an exception the
     * set keeps whatever was added before it, possibly nothing.
     */
    private static void loadLauncherPackages() {
        launcherPackages.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList;
        try {
            PackageManager packageManager = Cloud.getContext().getPackageManager();
            resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfoList == null) {
                return;
            }
            for (ResolveInfo resolveInfo : resolveInfoList) {
                launcherPackages.add(resolveInfo.activityInfo.packageName);
            }
        } catch (Exception ignored) {}
    }

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    public static boolean isHuawei() {
        // Needs the exact upper-case manufacturer string and the system manager package, so a
        // device reporting "Huawei" fails.
        return "HUAWEI".equals(Build.MANUFACTURER)
               && isAppInstalled("com.huawei.systemmanager");
    }

    public static boolean isMiui() {
        // Cached in a Boolean, so later calls skip the class lookup and the property read.
        if (cachedMiui == null) {
            cachedMiui = checkMiuiClass();
        }
        return cachedMiui;
    }

    private static boolean checkMiuiClass() {
        boolean miuiBuild = false;
        try {
            Class<?> clazz = Class.forName("miui.os.Build");
            if (clazz != null) {
                miuiBuild = true;
            }
        } catch (ClassNotFoundException e) {
        }
        // Falls back to the MIUI version property when the class cannot be loaded.
        if (!miuiBuild) {
            miuiBuild = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
        }
        return miuiBuild;
    }

    private static boolean isAppInstalled(String appPkgName) {
        // An empty set triggers a reload, so a failed load is retried on each call.
        if (launcherPackages.size() == 0) {
            loadLauncherPackages();
        }
        if (launcherPackages.size() > 0) {
            // Only packages with a launcher activity are in the set, so an installed package
            // without one reads as not installed here.
            return launcherPackages.contains(appPkgName);
        } else {
            //兜底逻辑：获取已安装应用失败时，直接判断应用是否安装
            return isPackageInstalled(appPkgName);
        }
    }

    private static String getSystemProperty(String propName) {
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            // String.valueOf turns a null result into the text "null", which the check below maps
            // back to null along with "unknown".
            String value = String.valueOf(getString.invoke(Build.class, propName));

            SdkLog.warn("OPA", "property " + propName + "=" + value);

            if ("null".equals(value) || "unknown".equals(value)) {
                value = null;
            }
            return value;
        }
        catch (Exception e) {
            SdkLog.debug("OPA", "getSystemProperty: " + e.toString());
            return null;
        }
    }

    private static boolean isPackageInstalled(String appPkgName) {
        try {
            Cloud.getContext().getPackageManager().getPackageInfo(appPkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {//捕获外露异常和运行时异常
            return false;
        }
    }
}
