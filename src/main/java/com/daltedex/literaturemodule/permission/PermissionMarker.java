package com.daltedex.literaturemodule.permission;

/**
 * Marker interface without members
 */
public interface PermissionMarker {
}
