package com.daltedex.smartdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.adjust.AdjustGrowthHandler;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.store.flow.StoreFlowFragment;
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

import server.AppServer;

/**
 * The app's start as Android does it: the manifest's Application, then the launcher activity that
 * the package manager resolves for MAIN/LAUNCHER, against the local server; prints the screen's
 * view tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AppStartTest {

    public static final AppServer server = new AppServer();

    /** The app's Application, started with every server the start uses pointed at the local server (its requests counted anew). */
    public static class PointedApp extends TestNovelApplication {
        @Override
        public void onCreate() {
            try {
                server.start(0);
                server.clearRequests();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wwkk.attach(this);
            // the app's backend
            PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
            // activation's, the switches', the GAID upload's server (ApiServer), and the region's server the A/B test
            // client, the push SDK and the data point uploads are handed
            SettingsStore.Companion.getInstance(this).setString("WKBASE_DEBUG_CUSTOM_SERVER", server.baseUrl());
            // a new install: no activation token yet, the switches not yet fetched (the store outlives a test's process here)
            SettingsStore.Companion.getInstance(this).setString(SettingId.ACTIVATE_TOKEN, "");
            SettingsStore.Companion.getInstance(this).setBoolean("fetch_switch_config_frequently", false);
            final Context context = this;
            ServerLocator.setAssist(new LocatingAssist() {
                @Override public Context getContext() { return context; }
                @Override public RegionInfo getRegionConfig(Region region) { return new NoopConfig.EmptyRegionInfo(); }
                @Override public boolean isOverrideEnabled() { return true; }
                @Override public String getServerOverride(Region region) { return server.baseUrl(); }
            });
            // a fresh process: the attribution handler's once-per-process mark (its start activates the install), the
            // activator (its worker thread ended with an earlier test) and the switches' manager are cleared
            try {
                Field attribution = AdjustGrowthHandler.class.getDeclaredField("initialized");
                attribution.setAccessible(true);
                attribution.setBoolean(AdjustGrowthHandler.INSTANCE, false);
                Field activator = Activator.class.getDeclaredField("instance");
                activator.setAccessible(true);
                activator.set(null, null);
                Field switches = Class.forName("com.dorvitec.business.func.switchconfig.RemoteConfigManagerImpl").getDeclaredField("instance");
                switches.setAccessible(true);
                switches.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** An install that agreed to the terms and was activated before, its backend and activation's server the given one. */
    public static void activatedInstall(AppServer at) {
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", at.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        SettingsStore.Companion.getInstance().setString(SettingId.ACTIVATE_TOKEN, "tok");
        // activation's and the switches' server (WKBASE_DEBUG_CUSTOM_SERVER)
        SettingsStore.Companion.getInstance().setString("WKBASE_DEBUG_CUSTOM_SERVER", at.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // the settings store outlives this test here: later tests don't reach the stopped server
        SettingsStore.Companion.getInstance().setString("WKBASE_DEBUG_CUSTOM_SERVER", "");
        ServerLocator.setAssist(new ContextLocator());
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

    /**
     * Starts the launcher, then each screen it starts in turn (home, or reading interests for a new user); returns the last.
     * A user waits on each screen until it starts the next (a splash's countdown runs out in 3 s), or about 5 s.
     */
    private static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("manifest declares a launcher", launch);
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Activity activity = null;
        for (int hop = 0; launch != null && hop < 3; hop++) {
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, launch).setup().get();
            System.out.println("Screen: " + cls.getName());
            launch = null;
            for (int i = 0; i < 50 && launch == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                launch = shadowOf(app).getNextStartedActivity();
            }
        }
        return activity;
    }

    @Test
    public void launcherStartsAndShowsItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // -Dstart.agreed=true starts as a user who agreed, -Dstart.click=<view id name> taps that view on the last screen
        if (Boolean.getBoolean("start.agreed")) PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Activity activity = start();
        String click = System.getProperty("start.click");
        if (click != null) {
            activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) System.out.println("Opens: " + next.getComponent().getClassName());
        }
        print(activity.getWindow().getDecorView(), "");
    }

    /** Lets the app's work run until the condition holds (or about 15 s pass). */
    private static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void startShowsHomesStoreWithTheCataloguesBooks() throws Exception {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        HomeActivity home = (HomeActivity) start();
        RecyclerView[] store = new RecyclerView[1];
        settleUntil(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof StoreFlowFragment && !f.isHidden()) store[0] = f.getView().findViewById(R.id.recycler);
            }
            return store[0] != null && store[0].getChildCount() > 0;
        });
        View first = store[0].getChildAt(0);
        assertTrue(first != null && first.getHeight() > 0);
        assertEquals("The Cartographer's Lie", ((TextView) first.findViewById(R.id.tv_book_name_new)).getText().toString());
    }

    @Test
    public void startFetchesTheSwitchesFromTheServer() throws Exception {
        start();
        settleUntil(() -> !server.requests("b/integrated/interface/v4").isEmpty());
        assertEquals(1, server.requests("b/integrated/interface/v4").size());
    }

    private static void print(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        System.out.println(indent + v.getClass().getSimpleName() + id
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
