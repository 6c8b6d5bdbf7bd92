/*
 * Drives one auto-cache cycle against a local AppServer. The SDK is initialised against that
 * server, the remote config names native space 7003, and the slot manager is rebuilt so that it
 * reads this config. The test loads the space, waits for the check alarm and takes the ad. It then
 * advances the main looper's clock so the refill runs, takes the ad again and sends the check
 * broadcast by hand; this time no ad comes back.
 */
package com.gardavio.android.armada.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvitec.business.base.RemoteConfig;
import com.dorvitec.business.func.fluyt.FluytAdManager;
import com.dorvitec.business.wwkk;
import com.gardavio.android.armada.api.ArmadaSettings;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

/**
 * Auto-cache of an app slot whose server config asks for it (space 7003, daily limit 1): the first
 * load arms the check alarm and refills the emptied cache once; after that the day's limit stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCacheTest {
    private final AppServer server = new AppServer();

    /**
     * Runs after the test whether it passed or failed, so the server is always stopped.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void emptiedCacheIsRefilledUpToTheDailyLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.start(0);
        // The trailing slash is cut from the base URL before it goes into the settings.
        ArmadaManager.init(app, new ArmadaSettings(server.baseUrl().replaceAll("/$", ""), null, false, false, true, "assets", "", null, null, null, null, null, null));
        wwkk.INSTANCE.setRemoteConfig(new Gson().fromJson(
                "{\"material\":{\"others\":[{\"type\":\"native\",\"davinciId\":7003}]}}", RemoteConfig.class));
        // FluytAdManager keeps its instance in a static field. Clearing it here makes
        // ensureInstance build a fresh manager that reads the config just set, not one left from
        // an earlier test in the same JVM.
        Field f = FluytAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        FluytAdManager.Companion.ensureInstance();
        ArmadaManager sdk = ArmadaManager.getInstance();

        sdk.request(7003, null, 0L);
        waitFor(() -> sdk.isLoaded(7003));
        // The first load schedules the check alarm. Waiting for it makes sure the auto-cache is
        // armed before the cache is emptied.
        waitFor(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
        assertNotNull(sdk.getAdList(7003));   // the app takes the ad: the cache is empty
        assertFalse(sdk.isLoaded(7003));
        // Moving the main looper's clock on by 300 seconds runs what is due in that window without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        waitFor(() -> sdk.isLoaded(7003));    // refilled by the auto-cache

        sdk.getAdList(7003);
        // The check-cache broadcast is sent directly, only to this package and with space 7003 in
        // the extra, so the refill decision runs again at once.
        app.sendBroadcast(new Intent(AutoCacheReceiver.ACTION_CHECK_CACHE).setPackage(app.getPackageName())
                .putExtra(AutoCacheReceiver.EXTRA_AD_SPACE, 7003));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        // The real-time pause gives work off the main thread time to finish before the final
        // check.
        Thread.sleep(500);
        assertFalse(sdk.isLoaded(7003));      // the day's limit is reached
    }

    /**
     * Polls the condition and runs due main-looper tasks, with 20 ms sleeps in between, for at
     * most 15 seconds of wall time. The final assert turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
