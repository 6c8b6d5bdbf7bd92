/*
 * Builds a bare Activity and calls the NotificationPermission singleton twice. The activity's
 * shadow records which permissions were requested, and hasRequestedNotification marks that the
 * first request happened, so the second call returns false.
 */
package com.daltedex.literaturemodule.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.daltedex.library.utils.ShadowMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notification prompt is asked for once: the first call requests POST_NOTIFICATIONS, later calls do not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class NotificationPermissionTest {

    @Test
    public void promptIsRequestedOnlyOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationPermission permission = NotificationPermission.INSTANCE;
        // Robolectric grants no permission by default, so notifications start disabled and the
        // request path is taken.
        assertFalse(permission.isNotificationEnabled(activity));

        assertTrue(permission.requestNotificationPermission(activity));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(permission.getHasRequestedNotification());

        // The flag set by the first call stays on the same singleton, so this call returns false.
        assertFalse(permission.requestNotificationPermission(activity));
    }
}
