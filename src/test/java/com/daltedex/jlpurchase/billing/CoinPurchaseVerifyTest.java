/*
 * Checks that coin verification reports failure and no balance when the server does not confirm
 * the purchase. Setup starts a local server, stores its base URL as the current host and points
 * Retrofit's global domain at it. The test calls verifyInAppPurchase with a made-up token, idles
 * the main looper until the callback fires, and checks that exactly one add-coin request was sent.
 */
package com.daltedex.jlpurchase.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The coin pay path grants nothing unless the server verifies the store purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CoinPurchaseVerifyTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // The current host is read from this stored setting, so the next line resolves to the
        // local server.
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unverifiedPurchaseGrantsNoCoins() throws Exception {
        JLPurchaseSkuBookCoins sku = new JLPurchaseSkuBookCoins();
        sku.setSkuId("coins_100");
        sku.setAllRewardCount(100);
        AtomicReference<Boolean> success = new AtomicReference<>();
        // Starts at -1 so that a null in the final assertion proves the callback itself set it.
        AtomicReference<Integer> balance = new AtomicReference<>(-1);

        new JLPurchaseModel("test", null).verifyInAppPurchase(1, "coins_100", 1, "forged-token", "GPA.0", "test", sku, null,
                (ok, s, token, orderId, source, newBalance, response) -> {
                    success.set(ok);
                    balance.set(newBalance);
                    return kotlin.Unit.INSTANCE;
                });
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds, idling the main looper each round, since the callback may
        // be posted there.
        while (success.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // One request to the add-coin endpoint shows that verification did reach the server.
        assertEquals(1, server.requests("a/api/go/joylit/add_coin_purchase").size());
        assertFalse(success.get());
        assertNull(balance.get());
    }
}
