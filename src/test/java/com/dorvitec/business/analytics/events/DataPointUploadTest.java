package com.dorvitec.business.analytics.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cloud.us.core.CloudRecorder;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;
import com.daltedex.smartdialer.TestNovelApplication;
import com.dorvitec.business.base.NoopConfig;
import com.dorvitec.business.config.ContextLocator;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.locating.LocatingAssist;
import com.dorvitec.business.locating.Region;
import com.dorvitec.business.locating.RegionInfo;
import com.dorvitec.business.locating.ServerLocator;
import com.dorvitec.business.utils.SettingsStore;
import com.dorvitec.business.wwkk;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import server.AppServer;

/** The events of the app's start become data points, and the data point recorder uploads them to the server its settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataPointUploadTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class DataPointUploadTest {

    static final AppServer server = new AppServer();

    /** The app's Application on an install activated within the hour (the recorder uploads every 5 s), pointed at this machine. */
    public static class PointedApp extends TestNovelApplication {
        @Override
        public void onCreate() {
            try {
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wwkk.attach(this);
            SettingsStore store = SettingsStore.Companion.getInstance(this);
            store.setString(SettingId.ACTIVATE_TOKEN, "token-dp");
            store.setLong("WKBASE_LAST_ACTIVATE_SUCCESS_TIME", System.currentTimeMillis());
            final Context context = this;
            ServerLocator.setAssist(new LocatingAssist() {
                @Override public Context getContext() { return context; }
                @Override public RegionInfo getRegionConfig(Region region) { return new NoopConfig.EmptyRegionInfo(); }
                @Override public boolean isOverrideEnabled() { return true; }
                @Override public String getServerOverride(Region region) { return server.baseUrl(); }
            });
            // a fresh process: the recorder holds no record of an earlier test and has no upload pending
            clearRecorder();
            super.onCreate();
        }
    }

    static void clearRecorder() {
        try {
            Field queue = CloudRecorder.class.getDeclaredField("queue");
            queue.setAccessible(true);
            ((List<?>) queue.get(null)).clear();
            Field next = CloudRecorder.class.getDeclaredField("next");
            next.setAccessible(true);
            Future<?> pending = (Future<?>) next.get(null);
            if (pending != null) pending.cancel(false);
            next.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void reset() {
        server.stop();
        clearRecorder();
        SettingsStore store = SettingsStore.Companion.getInstance();
        store.setString(SettingId.ACTIVATE_TOKEN, "");
        store.setLong("WKBASE_LAST_ACTIVATE_SUCCESS_TIME", 0L);
        ServerLocator.setAssist(new ContextLocator());
    }

    @Test
    public void startEventsReachTheCollector() throws Exception {
        // home's tab tapped at start: its click, under the data point type of the app's shipped config
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.item_mine).performClick();
        Predicate<JsonObject> tap = r -> "usage_novel".equals(r.get("type").getAsString())
                && "click_mine".equals(String.valueOf(r.getAsJsonObject("values").get("key_kernel")).replace("\"", ""))
                && "token-dp".equals(r.getAsJsonObject("values").get("b_token").getAsString());
        for (int i = 0; i < 300 && uploaded().noneMatch(tap); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.requests().toString(), uploaded().anyMatch(tap));
    }

    private static Stream<JsonObject> uploaded() {
        return server.requests("u/statistic/v1/upload").stream()
                .flatMap(u -> StreamSupport.stream(u.json().getAsJsonArray().spliterator(), false))
                .map(JsonElement::getAsJsonObject);
    }
}
