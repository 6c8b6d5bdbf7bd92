package com.daltedex.smartdialer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.AppServer;

/**
 * The app's start as Android does it: the manifest's Application, then the launcher activity that
 * the package manager resolves for MAIN/LAUNCHER, against the local server; prints the screen's
 * view tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AppStartTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStartsAndShowsItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("manifest declares a launcher", launch);
        String name = launch.getComponent().getClassName();
        System.out.println("Launcher: " + name);
        // the launcher leads on (home, or reading interests for a new user): each screen it starts is built in turn;
        // -Dstart.agreed=true starts as a user who agreed, -Dstart.click=<view id name> taps that view on the last screen
        if (Boolean.getBoolean("start.agreed")) PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Activity activity = null;
        for (int hop = 0; launch != null && hop < 3; hop++) {
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Screen: " + cls.getName());
            launch = shadowOf(app).getNextStartedActivity();
        }
        String click = System.getProperty("start.click");
        if (click != null) {
            activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) System.out.println("Opens: " + next.getComponent().getClassName());
        }
        print(activity.getWindow().getDecorView(), "");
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
