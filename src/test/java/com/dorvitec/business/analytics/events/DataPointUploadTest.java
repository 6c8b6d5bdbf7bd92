package com.dorvitec.business.analytics.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;
import com.dorvitec.business.wwkk;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import server.AppServer;

/**
 * The events of the app's start become data points, and the data point recorder uploads them to the server its settings
 * name: on a new install, which the server activates during the start (the recorder then uploads every 5 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class DataPointUploadTest {

    private static final AppServer server = AppStartTest.server;

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void startEventsReachTheCollector() throws Exception {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 300 && wwkk.INSTANCE.getToken() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // home's tab tapped once the start has activated the install: its click, under the data point type of the
        // app's shipped config, with the token the server issued
        String token = wwkk.INSTANCE.getToken();
        home.findViewById(R.id.item_mine).performClick();
        Predicate<JsonObject> tap = r -> "usage_novel".equals(r.get("type").getAsString())
                && "click_mine".equals(String.valueOf(r.getAsJsonObject("values").get("key_kernel")).replace("\"", ""))
                && token != null && token.equals(r.getAsJsonObject("values").get("b_token").getAsString());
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
