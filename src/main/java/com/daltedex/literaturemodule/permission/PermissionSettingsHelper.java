package com.daltedex.literaturemodule.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import com.daltedex.library.core2.DeviceInfoHolder;

import java.util.List;

/**
 * A helper class for opening the system settings screens of special permissions
 * (overlay and WRITE_SETTINGS) that can only be granted by the user in system settings from SDK 23
 */

public class PermissionSettingsHelper {
    /**
     * These are held statically, so there is one slot each for the whole process, shared by every
     * request.
     */
    static PermissionRequestBuilder generalCallback;
    static SettingsResultCallback writeSettingsCallback;
    static SettingsResultCallback overlayCallback;

    /**
     * Check, is overlay permission is granted for app
     * Only works from SDK 23
     *
     * @return granted or not
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isOverlayPermissionGranted() {
        // Settings.canDrawOverlays exists only from SDK 23; callers must check the version first.
        return Settings.canDrawOverlays(DeviceInfoHolder.getInstance().getContext());
    }

    /**
     * Check, is special WRITE_SETTINGS permission is granted for app
     * Only works from SDK 23
     *
     * @return granted or not
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isWriteSettingsGranted() {
        return Settings.System.canWrite(DeviceInfoHolder.getInstance().getContext());
    }

    /**
     * Open the application details system activity, if it can be resolved
     */
    public static void openAppSettings() {
        // This opens this app's own details page, picked by the "package:" URI below.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + DeviceInfoHolder.getInstance().getContext().getPackageName()));
        // If nothing can resolve the intent, this silently does nothing.
        if (canResolveIntent(intent)) {
            // NEW_TASK is required when starting an activity from a non-Activity context, which
            // the holder's context may be.
            DeviceInfoHolder.getInstance().getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Open the system {@code Activity} for granting the overlay permission,
     * or the application details settings if it can't be resolved.
     *
     * @param activity    start activity for result.
     * @param requestCode code to mark request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + DeviceInfoHolder.getInstance().getContext().getPackageName()));

        if (canResolveIntent(intent)) {
            // The result returns to the activity's onActivityResult under requestCode. The
            // settings fallback below gives no such result.
            activity.startActivityForResult(intent, requestCode);
        } else {
            openAppSettings();
        }
    }

    /**
     * Open the system {@code Activity} for granting the WRITE_SETTINGS permission,
     * or the application details settings if it can't be resolved.
     *
     * @param activity    start activity for result.
     * @param requestCode code to mark request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestWriteSettingsPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + DeviceInfoHolder.getInstance().getContext().getPackageName()));

        if (canResolveIntent(intent)) {
            // The same result rules apply as for the overlay request: only this branch reports
            // back under requestCode.
            activity.startActivityForResult(intent, requestCode);
        } else {
            openAppSettings();
        }
    }

    private static boolean canResolveIntent(Intent intent) {
        PackageManager packageManager = DeviceInfoHolder.getInstance().getContext().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that startActivity would actually pick. An
        // empty list means the caller falls back or gives up.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
