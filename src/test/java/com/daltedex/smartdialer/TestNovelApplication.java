package com.daltedex.smartdialer;

import com.dorvitec.business.wwkk;

import java.lang.reflect.Field;

/**
 * The app's Application as Robolectric runs it (it picks a "Test" + name class beside the manifest's one): every test
 * is a fresh process start on Android, but here all tests share one JVM, so BillingKit's once-per-process mark, the
 * app core's boot state (not started, init status NONE) and the tracker are cleared before the app's own onCreate runs.
 */
public class TestNovelApplication extends NovelApplication {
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
