package com.dorvitec.business.analytics.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cloud.us.core.CloudRecorder;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.TestNovelApplication;
import com.dorvitec.business.base.NoopConfig;
import com.dorvitec.business.base.RemoteConfig;
import com.dorvitec.business.config.ContextLocator;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.locating.LocatingAssist;
import com.dorvitec.business.locating.Region;
import com.dorvitec.business.locating.RegionInfo;
import com.dorvitec.business.locating.ServerLocator;
import com.dorvitec.business.utils.SettingsStore;
import com.dorvitec.business.wwkk;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;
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
            // the data point type, as the app's config gives it
            wwkk.INSTANCE.setRemoteConfig(new Gson().fromJson("{\"dp\":{\"dp_type\":\"usage_novel\"}}", RemoteConfig.class));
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
        wwkk.INSTANCE.setRemoteConfig(new Gson().fromJson("{\"init\":{}}", RemoteConfig.class));
        ServerLocator.setAssist(new ContextLocator());
    }

    @Test
    public void startEventsReachTheCollector() throws Exception {
        for (int i = 0; i < 300 && server.requests("u/statistic/v1/upload").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<AppServer.Received> uploads = server.requests("u/statistic/v1/upload");
        assertFalse(server.requests().toString(), uploads.isEmpty());
        // the start's events, under the config's data point type, with the install's token
        JsonArray records = uploads.get(0).json().getAsJsonArray();
        assertTrue(records.toString(), StreamSupport.stream(records.spliterator(), false).map(JsonElement::getAsJsonObject)
                .anyMatch(r -> "usage_novel".equals(r.get("type").getAsString())
                        && "token-dp".equals(r.getAsJsonObject("values").get("b_token").getAsString())));
    }
}
