/*
 * Checks the coin delegates against a local AppServer without any screen. A balance query takes
 * the server's value, the coupon delegate reports nothing when the account has no coupon, and
 * StackUpCoinsHolder counts an offer only while its time runs and only when the local balance
 * falls short of the amount asked. Before each test the stored host and the Retrofit domain point
 * at the server and the shared balance is set to 0.
 */
package com.daltedex.literaturemodule.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate;
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder;
import com.daltedex.jlpurchase.model.JLStackUpCoinsInfo;
import com.daltedex.literaturemodule.coin.model.BookCoinRepository;
import com.daltedex.literaturemodule.welfare.api.WelfareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The coin balance is the server's after a query; without coupons on the account none is offered; stack-up offers hold while they run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CoinBalanceTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void balanceQueryTakesTheServersBalance() throws Exception {
        // the daily sign-in credits 5 coins on the server
        new WelfareService().doSignIn().blockingFirst();
        AtomicBoolean done = new AtomicBoolean();
        // queryBalance reports that it has finished through a callback that returns Unit. The flag
        // it sets ends the wait below, which pumps the main looper every 20 ms for up to 10
        // seconds.
        BookCoinDelegate.INSTANCE.queryBalance(() -> { done.set(true); return Unit.INSTANCE; });
        long end = System.currentTimeMillis() + 10_000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.get());
        // The 5 is the sign-in credit: the local balance started at 0 in setUp and now matches the
        // server.
        assertEquals(5, BookCoinDelegate.INSTANCE.getBalance());
    }

    @Test
    public void noCouponIsOfferedWithoutOne() {
        // With no coupon received, the server returns an empty record list, and the delegate then
        // counts no valid coupon and has none selected.
        assertEquals(0, new BookCoinRepository().queryCoupon("available", 0, 20).blockingFirst().getRecordList().size());
        assertEquals(0, CouponDelegate.INSTANCE.getValidCouponCount());
        assertEquals(null, CouponDelegate.INSTANCE.getSelectedCoupon());
    }

    @Test
    public void aStackUpOfferCountsOnlyWhileItRunsAndTheBalanceIsShort() {
        BookCoinDelegate.INSTANCE.updateBalance(10, 0);
        // With the info cleared, isShortOf is false whatever the balance: 10 coins against 50 does
        // not count while no offer is held.
        StackUpCoinsHolder.setInfo(null);
        assertFalse(StackUpCoinsHolder.isShortOf(50));

        // a 10-minute offer: 10 coins are short of 50 but not of 5
        StackUpCoinsHolder.setInfo(new JLStackUpCoinsInfo(null, null, 0, 600, false));
        assertTrue(StackUpCoinsHolder.isShortOf(50));
        assertFalse(StackUpCoinsHolder.isShortOf(5));

        // an offer with no time left is not held
        StackUpCoinsHolder.setInfo(new JLStackUpCoinsInfo(null, null, 0, 0, false));
        // setInfo with zero time left does not keep the offer, so getInfo returns null instead of
        // the object passed in.
        assertNull(StackUpCoinsHolder.getInfo());
    }
}
