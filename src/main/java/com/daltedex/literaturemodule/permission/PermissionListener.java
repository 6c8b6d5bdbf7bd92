/*
 * Receives denied permission names, either as one list or as a denied list plus an always-denied
 * list.
 */
package com.daltedex.literaturemodule.permission;

import java.util.List;

public interface PermissionListener {
    void onPermissionsDenied(List<String> deniedPermissions);

    void onPermissionsPartiallyDenied(List<String> deniedPermissions, List<String> alwaysDenied);
}
