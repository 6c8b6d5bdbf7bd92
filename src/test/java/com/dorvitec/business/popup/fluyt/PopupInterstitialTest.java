/*
 * Drives a full popup cycle against a local AppServer. ArmadaManager is initialised with the
 * server's base URL, a remote config naming a popup with davinciId 7002 is installed, and
 * FluytAdManager's singleton is cleared so it is rebuilt under that config. The controller then
 * loads material for 7002, shows it over a fresh activity, records one impression, and reports the
 * dialog's dismissal to its close listener.
 */
package com.dorvitec.business.popup.fluyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.dorvitec.business.base.RemoteConfig;
import com.dorvitec.business.func.fluyt.FluytAdManager;
import com.dorvitec.business.material.BaseMaterial;
import com.dorvitec.business.wwkk;
import com.gardavio.android.armada.api.ArmadaSettings;
import com.gardavio.android.armada.sdk.ArmadaManager;
import com.gardavio.android.armada.sdk.policy.PolicyEvent;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import server.AppServer;

/** The app's popup slot: an interstitial is loaded, shown over the screen in front, counted, and its close reported. */
@RunWith(RobolectricTestRunner.class)
public class PopupInterstitialTest {
    /**
     * One server per test instance, stopped in tearDown whether or not the test passed.
     */
    private final AppServer server = new AppServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void popupIsLoadedShownAndClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which baseUrl then includes.
        server.start(0);
        // The trailing slash is stripped from the base URL before it goes into the settings.
        ArmadaManager.init(app, new ArmadaSettings(server.baseUrl().replaceAll("/$", ""), null, false, false, true, "assets", "", null, null, null, null, null, null));
        RemoteConfig config = new Gson().fromJson("{\"material\":{\"enter\":{\"type\":\"popup\",\"davinciId\":7002}}}", RemoteConfig.class);
        wwkk.INSTANCE.setRemoteConfig(config);
        // Clearing the private static instance by reflection makes ensureInstance build a new
        // manager, so an instance left by an earlier test cannot carry an older config.
        Field f = FluytAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        FluytAdManager.Companion.ensureInstance();
        FluytPopupController popup = FluytPopupController.Companion.getInstance();
        // The enter material from the config is the popup entry with id 7002 that is requested
        // below.
        popup.setMaterial(config.getMaterialConfig().getEnterAd());
        AtomicBoolean loaded = new AtomicBoolean();
        AtomicBoolean closed = new AtomicBoolean();
        popup.setLoadCallback(new BaseMaterial.MaterialCallback() {
            @Override
            public void onSuccess() {
                loaded.set(true);
            }

            @Override
            public void onFailed() {
            }
        });
        popup.setCloseListener(() -> closed.set(true));

        popup.requestMaterial(7002);
        // Waits up to 15 s of wall time, draining the main looper every 20 ms so load callbacks
        // posted to it can run.
        long end = System.currentTimeMillis() + 15000;
        while (!loaded.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(loaded.get());
        // A resumed activity gives the popup a screen in front to show over.
        Robolectric.buildActivity(Activity.class).setup();
        popup.showMaterial(7002, "r1");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Exactly one impression recorded for slot 7002 by the single show.
        assertEquals(1L, ArmadaManager.policy.getEventValue(PolicyEvent.Impression, 7002, "standin", "standin-7002"));
        ad.dismiss();
        // Draining after the dismiss lets the close listener run before closed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get());
    }
}
