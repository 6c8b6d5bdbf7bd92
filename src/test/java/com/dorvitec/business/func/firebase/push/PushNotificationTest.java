/*
 * Checks the Firebase push path under Robolectric: a RemoteMessage built from a bundle is turned
 * into a notification by NotificationHelper, and that notification's content intent, handed to the
 * app's push handler, starts a VIEW activity for the message's url. Each test reads its results
 * from Robolectric shadows: the notifications posted to the notification manager and the
 * application's queue of started activities. setUp attaches the app to wwkk and registers the
 * launcher activity before each test, because the tap intent is expected to target that activity.
 * A deep-link intent and a message with empty text cover the two other outcomes.
 */
package com.dorvitec.business.func.firebase.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dorvitec.business.wwkk;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

/** A push message becomes a notification; tapping it opens the message's target. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wwkk.attach(app);
        // the app's launcher screen, which a notification tap restarts
        ComponentName launcher = new ComponentName(app, "com.daltedex.literature.startup.TPDStartupActivity");
        // Robolectric's package manager knows no activities by default, so the launcher is added
        // with a MAIN/LAUNCHER filter so that a lookup of the app's launch activity can resolve to
        // it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Title and body go under the gcm.n keys RemoteMessage reads as notification fields, while the
     * url is a plain entry, so it arrives as message data.
     */
    private static RemoteMessage message(String title, String body, String url) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        b.putString("url", url);
        return new RemoteMessage(b);
    }

    @Test
    public void messageShowsNotificationThatOpensItsUrl() {
        // The message's url is the value the handler is later expected to open.
        NotificationHelper.INSTANCE.showNotification(app, message("New chapter", "Chapter 12 is out", "https://127.0.0.1/book/7"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager snm = shadowOf(nm);
        List<Notification> shown = snm.getAllNotifications();
        // Exactly one notification: a second one would mean the message was posted twice.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("New chapter", n.extras.getString(Notification.EXTRA_TITLE));

        // the tap starts the launcher with the message data, which the app hands to its push handler
        ShadowPendingIntent pi = shadowOf(n.contentIntent);
        Intent launch = pi.getSavedIntent();
        assertEquals("com.daltedex.literature.startup.TPDStartupActivity", launch.getComponent().getClassName());
        // handleIntent returns true when it took the tap; the activity it started is read back
        // next.
        assertTrue(wwkk.INSTANCE.getPushHandler().handleIntent(launch));

        // getNextStartedActivity pops the oldest started intent and returns null when none was
        // started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://127.0.0.1/book/7", opened.getDataString());
    }

    @Test
    public void deepLinkWithoutPathOpensTheApp() {
        // A deep link with a scheme and host but no path: the helper starts the launcher instead
        // of a VIEW intent.
        Intent tap = new Intent().putExtra("deep_link", "novel://open");
        assertTrue(NotificationHelper.INSTANCE.handleIntent(app, tap));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.daltedex.literature.startup.TPDStartupActivity", opened.getComponent().getClassName());
    }

    @Test
    public void messageWithoutTextShowsNothing() {
        // Title and body are both empty, so nothing is posted even though a url is present, and
        // the count stays zero.
        NotificationHelper.INSTANCE.showNotification(app, message("", "", "https://127.0.0.1/x"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
