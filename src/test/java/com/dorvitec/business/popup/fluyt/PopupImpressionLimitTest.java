/*
 * Runs the popup controller inside the PointedApp start with an impression limit of one and checks
 * that the limit holds across three show calls. The test first waits for the controller and wwkk's
 * init, then installs the limit policy into ArmadaManager, opens HomeActivity and counts failed
 * shows through the show callback. The first call must open a dialog; the second and third must
 * each fail, leaving the recorded impression count at one.
 */
package com.dorvitec.business.popup.fluyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.material.BaseMaterial;
import com.dorvitec.business.wwkk;
import com.gardavio.android.armada.sdk.ArmadaManager;
import com.gardavio.android.armada.sdk.policy.PlatformPolicy;
import com.gardavio.android.armada.sdk.policy.PolicyEvent;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** The popup under a daily impression limit of 1: after its one show, each further show is refused, none crashes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class PopupImpressionLimitTest {

    @AfterClass
    public static void reset() {
        // Stops AppStartTest's server once all tests of the class have run.
        AppStartTest.stopServer();
    }

    @Test
    public void showsPastTheLimitAreRefused() throws Exception {
        FluytPopupController popup = FluytPopupController.Companion.getInstance();
        // Up to 300 rounds of a 50 ms sleep plus a main-looper drain, about 15 s of wall time,
        // until the popup is available and init is COMPLETE; the loop does not fail on timeout,
        // the assertions after it do.
        for (int i = 0; i < 300 && !(popup.isAvailable() && wwkk.INSTANCE.getInitStatus() == wwkk.WKBaseInitStatus.COMPLETE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PlatformPolicy policy = new PlatformPolicy();
        policy.setImpressionTimesLimit(1);
        // Replaces every policy with this one, keyed by the same name the impression count is read
        // back with below.
        ArmadaManager.policy.setPolicies(Collections.singletonMap("standin", policy));
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        AtomicInteger failed = new AtomicInteger();
        // Only onFailed counts, so failed ends up as the number of refused shows.
        popup.setShowCallback(new BaseMaterial.MaterialCallback() {
            @Override public void onSuccess() {}
            @Override public void onFailed() { failed.incrementAndGet(); }
        });

        popup.checkAndShowMaterial();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissing and draining the looper lets the close work finish, so the next shows start
        // with no dialog open.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Shows 2 and 3: with the single allowed impression used, each must call onFailed, so
        // failed reaches 2.
        for (int show = 2; show <= 3; show++) {
            popup.checkAndShowMaterial();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, failed.get());
        // The impression count for slot 7002 is still 1, so refused shows are not counted.
        assertEquals(1L, ArmadaManager.policy.getEventValue(PolicyEvent.Impression, 7002, "standin", "standin-7002"));
        // The latest dialog is still the dismissed first one, so no new dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
