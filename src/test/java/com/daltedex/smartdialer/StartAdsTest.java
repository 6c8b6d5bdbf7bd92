/*
 * Starts the app on the home screen against the server AppStartTest shares. It polls until the
 * popup ad controller has an ad and the app core's init status is COMPLETE. It then checks that
 * the advertise config was requested and that showing the popup puts a visible dialog on screen.
 */
package com.daltedex.smartdialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.popup.fluyt.FluytPopupController;
import com.dorvitec.business.wwkk;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import server.AppServer;

/**
 * The app's start with the config it ships (assets/wwkk_config.json): the ads SDK takes the config of the app's slots
 * from the server and preloads them; the popup slot's ad then shows over home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StartAdsTest {

    /**
     * One server serves the whole class and is owned by AppStartTest; stopServer below stops it
     * after every test here has run.
     */
    private static final AppServer server = AppStartTest.server;

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void popupSlotShowsItsAdOverHome() throws Exception {
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        FluytPopupController popup = FluytPopupController.Companion.getInstance();
        // Polls at most 300 rounds of 50 ms, about 15 s. Each round runs the main looper's queued
        // work, so results posted back from background threads are applied before the condition is
        // read again.
        for (int i = 0; i < 300 && !(popup.isAvailable() && wwkk.INSTANCE.getInitStatus() == wwkk.WKBaseInitStatus.COMPLETE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists every request the server saw, so a failure shows what the start did
        // fetch.
        assertFalse(server.requests().toString(), server.requests("b/advertise/").isEmpty());
        assertTrue(popup.isAvailable());

        popup.checkAndShowMaterial();
        // Runs any work the show call posted to the main thread before the latest dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad != null && ad.isShowing());
        assertTrue(popup.isPopupShown());
    }
}
