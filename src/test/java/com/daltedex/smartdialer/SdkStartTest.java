package com.daltedex.smartdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.cloud.sdk.device.DeviceIdentifier;
import com.daltedex.library.adjust.AdjustGrowthHandler;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.audio.AudioTrailerActivity;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.base.NoopConfig;
import com.dorvitec.business.config.ContextLocator;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.func.record.activate.Activator;
import com.dorvitec.business.locating.LocatingAssist;
import com.dorvitec.business.locating.Region;
import com.dorvitec.business.locating.RegionInfo;
import com.dorvitec.business.locating.ServerLocator;
import com.dorvitec.business.utils.SettingsStore;
import com.dorvitec.business.wwkk;
import com.fenreto.s.ABTestService;
import com.hifiction.novel.android.R;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.AppServer;

/**
 * The SDKs the app's start launches reach the server its settings name: the install is activated, then the A/B test
 * client fetches its experiments with the token, and the app reads the parameters they hold; the official push SDK
 * pulls the pushes held for the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class SdkStartTest {

    public static final AppServer server = new AppServer();

    /** The app's Application, started with the settings that point it at this machine already saved. */
    public static class PointedApp extends TestNovelApplication {
        @Override
        public void onCreate() {
            try {
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wwkk.attach(this);
            // activation's server (ApiServer), and the region's server the A/B test client is handed
            SettingsStore.Companion.getInstance(this).setString("WKBASE_DEBUG_CUSTOM_SERVER", server.baseUrl());
            // a new install: no activation token yet (the store outlives a test's process here)
            SettingsStore.Companion.getInstance(this).setString(SettingId.ACTIVATE_TOKEN, "");
            final Context context = this;
            ServerLocator.setAssist(new LocatingAssist() {
                @Override public Context getContext() { return context; }
                @Override public RegionInfo getRegionConfig(Region region) { return new NoopConfig.EmptyRegionInfo(); }
                @Override public boolean isOverrideEnabled() { return true; }
                @Override public String getServerOverride(Region region) { return server.baseUrl(); }
            });
            // a fresh process: the attribution handler's once-per-process mark (its start activates the install) and the
            // activator (its worker thread ended with an earlier test) are cleared
            try {
                Field attribution = AdjustGrowthHandler.class.getDeclaredField("initialized");
                attribution.setAccessible(true);
                attribution.setBoolean(AdjustGrowthHandler.INSTANCE, false);
                Field activator = Activator.class.getDeclaredField("instance");
                activator.setAccessible(true);
                activator.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }

        /** Runs the start's A/B test client (its service gets the intents started for it) until [param] reads [value]. */
        public static void awaitParam(String param, String value) throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            for (int i = 0; i < 100 && !value.equals(wwkk.INSTANCE.getConfig().getString(param, "")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (started.getComponent() != null && ABTestService.class.getName().equals(started.getComponent().getClassName())) {
                        TestNovelApplication.abTestService.onStartCommand(started, 0, 0);
                    }
                }
            }
            assertEquals(value, wwkk.INSTANCE.getConfig().getString(param, ""));
        }

        /** Stops the server and clears the settings that named it (the settings store outlives a test here). */
        public static void stopServer() {
            server.stop();
            SettingsStore.Companion.getInstance().setString("WKBASE_DEBUG_CUSTOM_SERVER", "");
            ServerLocator.setAssist(new ContextLocator());
        }
    }

    @AfterClass
    public static void stopServer() {
        // the settings store outlives this test here: later tests don't reach the stopped server
        PointedApp.stopServer();
    }

    @Test
    public void startActivatesThenFetchesExperiments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && (server.requests("e/exp/v2/prefetch").isEmpty()
                || server.requests("opa/v1/push/pull").isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && ABTestService.class.getName().equals(started.getComponent().getClassName())) {
                    TestNovelApplication.abTestService.onStartCommand(started, 0, 0);
                }
            }
        }
        List<AppServer.Received> activations = server.requests("u/statistic/activate");
        assertEquals(1, activations.size());
        assertEquals(DeviceIdentifier.getUUID(app), activations.get(0).json().getAsJsonObject().get("uuid").getAsString());
        // the token the server answered is kept, and the experiments are fetched after it came
        assertFalse(wwkk.getAuthToken().isEmpty());
        List<AppServer.Received> prefetches = server.requests("e/exp/v2/prefetch");
        assertEquals(1, prefetches.size());
        assertTrue(prefetches.get(0).time >= activations.get(0).time);
        // the official push SDK, started with the app, pulled the app's pushes from the region's server
        assertEquals(app.getPackageName(), server.requests("opa/v1/push/pull").get(0).json().getAsJsonObject()
                .getAsJsonObject("app").get("package_name").getAsString());

        // the A/B config's parameter (listen_icon_show, off by default) reaches the app: a user who came by an audio
        // link finds the audio trailer's entry floating on home, and it opens the trailer
        for (int i = 0; i < 100 && !"1".equals(wwkk.INSTANCE.getConfig().getString("listen_icon_show", "0")); i++) Thread.sleep(50);
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hifiction://open?params=" + Uri.encode("literature://entranceListen")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFloatView).getVisibility());
        home.findViewById(R.id.floatIcon).performClick();
        assertEquals(AudioTrailerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
