package com.cloud.opa.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cloud.basic.Cloud;
import com.cloud.opa.config.defaults.DefaultAppEnvironment;
import com.cloud.push.OpaManager;
import com.fenreto.i.Rec;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.s.PushMeta;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import server.AppServer;

/** OPA data points: a push's record is queued as a delayed point, or uploaded to the collector at once. */
@RunWith(RobolectricTestRunner.class)
public class PushRecorderTest {

    private final AppServer server = new AppServer();
    private String delayMinutes = "20";

    @Before
    public void setUp() throws Exception {
        server.start(0);
        final Context context = RuntimeEnvironment.getApplication();
        Cloud.getInstance().setProvider(() -> context);
        // the queue of a fresh process, on this context (the app's start in an earlier test of this JVM made it on that one's)
        Field queue = Class.forName(DataPointQueue.class.getName() + "$SingletonHolder").getDeclaredField("INSTANCE");
        queue.setAccessible(true);
        Constructor<DataPointQueue> fresh = DataPointQueue.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        queue.set(null, fresh.newInstance());
        // The host's environment: the push server is this machine's server.
        OpaManager.getInstance().setRecorder(new DefaultAppEnvironment() {
            @Override public String getServerUrl() { return server.baseUrl(); }
            @Override public String getOrDefault(String key, String defaultValue) {
                return "opa_data_point_delay".equals(key) ? delayMinutes : defaultValue;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PushMeta meta(String pushId) {
        String json = "{\"push_id\":\"" + pushId + "\",\"batch_id\":\"b1\",\"push_channel\":\"fcm\","
                + "\"push_source\":\"opa\",\"data_type\":\"recommend_android_push_schema_v1\"}";
        return new PushMeta(new Gson().fromJson(json, PushEvent.class));
    }

    @Test
    public void recordIsQueuedThenUploadedToCollector() throws Exception {
        // With a delay window the point waits in the pending store; nothing is sent yet.
        PushRecorder.recordPush(Rec.BLOCK, null, meta("p-queued"));
        Context context = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 5000;
        while (context.getSharedPreferences("pending_data_point", 0).getAll().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, context.getSharedPreferences("pending_data_point", 0).getAll().size());

        // With no delay the point goes to the collector now.
        delayMinutes = "0";
        PushRecorder.recordPush(Rec.PASS, null, meta("p-42"));
        deadline = System.currentTimeMillis() + 10000;
        List<AppServer.Received> got = server.requests("opa/v1/push/status");
        while (got.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            got = server.requests("opa/v1/push/status");
        }
        assertEquals(1, got.size());
        assertTrue(got.get(0).body, got.get(0).body.contains("p-42"));
        assertTrue(got.get(0).body.contains("pass"));
        assertEquals(1, server.events().size());
    }
}
