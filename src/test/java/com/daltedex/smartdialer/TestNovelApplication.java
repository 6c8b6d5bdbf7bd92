package com.daltedex.smartdialer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.cloud.sdk.abtest.ABTestClient;
import com.dorvitec.business.wwkk;
import com.fenreto.opa.remote.RemoteService;
import com.fenreto.s.ABTestService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The app's Application as Robolectric runs it (it picks a "Test" + name class beside the manifest's one): every test
 * is a fresh process start on Android, but here all tests share one JVM, so BillingKit's once-per-process mark, the
 * app core's boot state (not started, init status NONE), the tracker and the A/B test client are cleared before the app's
 * own onCreate runs.
 * The device is online: Robolectric's default network is connected but not validated, which the app's network check
 * (NetworkUtils) counts as offline.
 */
public class TestNovelApplication extends NovelApplication {
    public static ABTestService abTestService;

    @Override
    public void onCreate() {
        try {
            Field f = com.pay.billing.BillingKit.class.getDeclaredField("initialized");
            f.setAccessible(true);
            f.setBoolean(null, false);
            Field started = wwkk.BootManager.class.getDeclaredField("started");
            started.setAccessible(true);
            started.setBoolean(wwkk.INSTANCE.bootManager(), false);
            wwkk.AppSdkRegistry.setInitStatus(wwkk.WKBaseInitStatus.NONE);
            // the tracker starts anew with each process, on this Application's activities
            com.valtarel.tracker.tracer.Tracer.instance = null;
            Field tracked = app.tracing.click.ActivityTracker.class.getDeclaredField("registered");
            tracked.setAccessible(true);
            tracked.setBoolean(null, false);
            // and so does the A/B test client, unbound
            Field abTest = Class.forName("com.cloud.sdk.abtest.ABTestClient$ABTestClientProxy").getDeclaredField("abTestClient");
            abTest.setAccessible(true);
            Constructor<ABTestClient> fresh = ABTestClient.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            abTest.set(null, fresh.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // the A/B test service the start binds, as the system runs it (Robolectric runs no service: tests hand it
        // the intents started for it)
        abTestService = Robolectric.buildService(ABTestService.class).create().get();
        Intent bind = new Intent(this, ABTestService.class).setAction("abtest.action.bind_service");
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), abTestService.onBind(bind));
        // and the official push SDK's service (its own process on a device), which the push SDK's start binds
        Intent opa = new Intent(this, RemoteService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(opa, opa.getComponent(),
                Robolectric.buildService(RemoteService.class).create().get().onBind(opa));
        super.onCreate();
    }
}
