package com.daltedex.smartdialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.base.NoopConfig;
import com.dorvitec.business.config.ContextLocator;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.locating.LocatingAssist;
import com.dorvitec.business.locating.Region;
import com.dorvitec.business.locating.RegionInfo;
import com.dorvitec.business.locating.ServerLocator;
import com.dorvitec.business.popup.fluyt.FluytPopupController;
import com.dorvitec.business.utils.SettingsStore;
import com.dorvitec.business.wwkk;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import server.AppServer;

/**
 * The app's start with the config it ships (assets/wwkk_config.json): the ads SDK takes the config of the app's slots
 * from the server and preloads them; the popup slot's ad then shows over home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartAdsTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StartAdsTest {

    static final AppServer server = new AppServer();

    /** The app's Application, its servers pointed at this machine. */
    public static class PointedApp extends TestNovelApplication {
        @Override
        public void onCreate() {
            try {
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wwkk.attach(this);
            PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
            SettingsStore store = SettingsStore.Companion.getInstance(this);
            // a new install, activated by the server at start
            store.setString("WKBASE_DEBUG_CUSTOM_SERVER", server.baseUrl());
            store.setString(SettingId.ACTIVATE_TOKEN, "");
            final Context context = this;
            ServerLocator.setAssist(new LocatingAssist() {
                @Override public Context getContext() { return context; }
                @Override public RegionInfo getRegionConfig(Region region) { return new NoopConfig.EmptyRegionInfo(); }
                @Override public boolean isOverrideEnabled() { return true; }
                @Override public String getServerOverride(Region region) { return server.baseUrl(); }
            });
            super.onCreate();
        }
    }

    @AfterClass
    public static void reset() {
        server.stop();
        SettingsStore store = SettingsStore.Companion.getInstance();
        store.setString("WKBASE_DEBUG_CUSTOM_SERVER", "");
        store.setString(SettingId.ACTIVATE_TOKEN, "");
        ServerLocator.setAssist(new ContextLocator());
    }

    @Test
    public void popupSlotShowsItsAdOverHome() throws Exception {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        FluytPopupController popup = FluytPopupController.Companion.getInstance();
        for (int i = 0; i < 300 && !(popup.isAvailable() && wwkk.INSTANCE.getInitStatus() == wwkk.WKBaseInitStatus.COMPLETE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(server.requests().toString(), server.requests("b/advertise/").isEmpty());
        assertTrue(popup.isAvailable());

        popup.checkAndShowMaterial();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad != null && ad.isShowing());
        assertTrue(popup.isPopupShown());
    }
}
