/*
 * Covers OPA pushes end to end under Robolectric. WKBaseOpaHandler takes a PushMeta and a parsed
 * RecommendAndroidPushSchemaV1 and, with HandleType.SHOW, posts a notification whose content
 * intent processIntent later turns into a VIEW of the action URL. The pulled-push test runs inside
 * AppStartTest.PointedApp and drives the tap through the start screen, home and book detail
 * activities, draining the started-activity queue in order. A log test checks that the sink from
 * LoggerFactory forwards each level unchanged, and a schema without a notification shows nothing.
 */
package com.dorvitec.business.func.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cloud.basic.log.LogSink;
import com.cloud.basic.log.LoggerFactory;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literature.startup.TPDStartupActivity;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.wwkk;
import com.fenreto.d.A.RecommendAndroidPushSchemaV1;
import com.fenreto.s.LogLevel;
import com.fenreto.s.PushMeta;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An official (OPA) push is shown as a notification; its tap opens the push's action URL. The pushes the server holds
 * for the device are pulled at the app's start and shown; a tap opens the app at its start screen, which opens the book.
 * The SDKs' log lines reach the app's log at their own level.
 */
@RunWith(RobolectricTestRunner.class)
public class OpaPushTest {

    private Application app;
    /**
     * Rebuilt in setUp from JSON, so Gson fills PushMeta's fields by their serialized names.
     */
    private PushMeta meta;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wwkk.attach(app);
        // The same metadata goes with every handled message.
        meta = new Gson().fromJson("{\"push_id\":\"p1\",\"data_type\":\"recommend_android_push_schema_v1\","
                + "\"custom\":\"\",\"push_channel\":\"fcm\",\"batch_id\":\"b1\",\"push_source\":\"opa\"}", PushMeta.class);
    }

    /**
     * Both arguments are spliced into the JSON unescaped, so they must not contain quotes or
     * backslashes; title and body are fixed, which is why the shown title is always "New book".
     */
    private static RecommendAndroidPushSchemaV1 schema(String action, String url) throws Exception {
        String json = "{\"notification\":{\"title\":\"New book\",\"body\":\"Read it now\"},"
                + "\"data\":{\"action\":{\"action_type\":\"" + action + "\",\"action_url\":\"" + url + "\"}}}";
        return RecommendAndroidPushSchemaV1.parseFrom(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pushIsShownAndItsTapOpensTheUrl() throws Exception {
        WKBaseOpaHandler.INSTANCE.handleMessage(app, meta, schema("BROWSER", "https://127.0.0.1/book/9"),
                WKBaseOpaHandler.HandleType.SHOW);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New book", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // The saved intent is what the system would deliver on a tap; processIntent must return
        // true for it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(WKBaseOpaHandler.INSTANCE.processIntent(app, tap));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://127.0.0.1/book/9", opened.getDataString());
        // the tap removed the notification
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test of the class and stops the server AppStartTest runs for the
        // PointedApp start.
        AppStartTest.stopServer();
    }

    /**
     * Only this test runs in PointedApp with the key-value store shadow, so only here does the
     * app's own start pull pushes.
     */
    @Test
    @Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
    public void pulledPushIsShownAndItsTapOpensItsBook() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = null;
        // Up to 200 rounds: each sleeps 50 ms of real time for background work, then advances the
        // main looper by 200 ms of virtual time so posted work runs; about 10 s of wall time
        // before the null check fails.
        for (int i = 0; i < 200 && push == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // Matched by title because other notifications may be posted as well.
                if ("Runes of the Hollow Road".equals(n.extras.getString(Notification.EXTRA_TITLE))) push = n;
            }
        }
        assertNotNull(push);

        // the tap starts the app at its start screen, which hands the push's book to home, which opens it
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        // The agreement flag is set first so the start screen runs with the agreement already
        // accepted; the tap's saved intent is its launch intent.
        Robolectric.buildActivity(TPDStartupActivity.class, shadowOf(push.contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // started() consumes the queue, so HomeActivity has to be taken before BookDetailActivity,
        // and unrelated activities started in between are dropped.
        Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = started(BookDetailActivity.class);
        assertNotNull(opened);
        // The book id 1004 travels from the pulled push through the start screen and home inside
        // the BookDetailEntrance extra.
        assertEquals(1004L, ((BookDetailEntrance) opened.getSerializableExtra("entrance")).getBookId());
    }

    /** The next activity of that class the app started, or null. */
    private Intent started(Class<?> screen) {
        Intent next;
        // Each pass pops one started intent and discards it unless its class name matches; the
        // loop ends on a match or when the queue is empty, in which case null is returned.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && !screen.getName().equals(next.getComponent().getClassName())) { }
        return next;
    }

    @Test
    public void sdkLogLinesKeepTheirLevel() {
        List<LogLevel> levels = new ArrayList<>();
        // The lambda records only the level, so the list shows each forwarded call's level in call
        // order.
        LogSink sink = LoggerFactory.INSTANCE.createLogger((level, tag, msg) -> levels.add(level));
        sink.verbose("t", "m");
        sink.debug("t", "m");
        sink.info("t", "m");
        sink.warn("t", "m");
        sink.error("t", "m");
        // Five calls must give five levels in the same order; a dropped, merged or remapped level
        // changes the list.
        assertEquals(Arrays.asList(LogLevel.V, LogLevel.D, LogLevel.I, LogLevel.W, LogLevel.E), levels);
    }

    @Test
    public void pushWithoutNotificationIsNotShown() throws Exception {
        // A schema with a data block but no notification block.
        RecommendAndroidPushSchemaV1 noNotification = RecommendAndroidPushSchemaV1.parseFrom(
                "{\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        WKBaseOpaHandler.INSTANCE.handleMessage(app, meta, noNotification, WKBaseOpaHandler.HandleType.SHOW);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // An empty intent carries no push, so processIntent returns false.
        assertFalse(WKBaseOpaHandler.INSTANCE.processIntent(app, new Intent()));
    }
}
