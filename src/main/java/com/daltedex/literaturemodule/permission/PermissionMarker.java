package com.daltedex.literaturemodule.permission;

/**
 * The side that asked for permissions: it remembers how often they were requested, so that a
 * restored screen does not ask again.
 */
public interface PermissionMarker {
    int REQUEST_TIMES_NONE = 0;
    int REQUEST_TIMES_ONCE = 1;

    int getRequestCount();

    void setRequestCount(int count);
}
