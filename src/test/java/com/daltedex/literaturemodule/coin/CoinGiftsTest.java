/*
 * Runs the reading-gift and purchase-coupon flows end to end against a local AppServer. The
 * reading act is loaded into ReadingActDelegate first. The test then opens the gifts page through
 * ActivityLauncher, taps the claim action, and waits for the shared balance to reach the server's
 * credit. Next it feeds the welfare centre's acts into WelfareManager so that CouponDelegate
 * offers its re-buy coupon, receives that coupon, and pages the coupon list. tearDown clears the
 * delegate, the billing data and the coupon selection, since all three are shared instances.
 */
package com.daltedex.literaturemodule.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.daltedex.jlpurchase.billing.JLBillingDataHandler;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.coin.bean.CouponRecord;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate;
import com.daltedex.literaturemodule.coin.model.BookCoinRepository;
import com.daltedex.literaturemodule.global.ActivityLauncher;
import com.daltedex.literaturemodule.welfare.ReadingActV2Activity;
import com.daltedex.literaturemodule.welfare.WelfareManager;
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** A reading gift claimed on its page is credited once; the welfare centre's purchase coupon is received once and then listed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class CoinGiftsTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        // The balance starts at zero, so waiting for 20 measures this test's claim alone.
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        // the process would end here: drop the reading act and the coupon it held
        ReadingActDelegate.INSTANCE.clear();
        JLBillingDataHandler.Companion.getInstance().reset();
        // Selects id 0 in place of the coupon that receiving selected during the test.
        CouponDelegate.INSTANCE.selectCoupon(0);
    }

    /**
     * Pumps the main looper every 20 ms until done holds or 10 seconds pass, then asserts once
     * more so that a timeout fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void giftsAndCouponsLoadAndAClaimCountsOnce() throws Exception {
        // the reading act holds last term's gift (20 coins) to claim: its entrance opens the gifts page
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // load reports its outcome through the callback, and the reference stays null until then.
        // Null versus true or false tells the wait whether the load ended, not whether it
        // succeeded.
        ReadingActDelegate.INSTANCE.load(null, ok -> { loaded.set(ok); return Unit.INSTANCE; });
        waitFor(() -> loaded.get() != null);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the start instead of running it, so the intent is taken from the
        // application's shadow and the page is built from it by hand.
        ActivityLauncher.INSTANCE.startReadingActivity(app, "WELFARE");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadingActV2Activity.class.getName(), started.getComponent().getClassName());
        ReadingActV2Activity page = Robolectric.buildActivity(ReadingActV2Activity.class, started).setup().get();
        View claim = page.findViewById(R.id.tvPartAction);
        // The claim view has no click listener until the page's data arrives, so the test waits
        // for one before clicking.
        waitFor(claim::hasOnClickListeners);
        claim.performClick();
        waitFor(() -> BookCoinDelegate.INSTANCE.getBalance() == 20);
        // After the claim the listener is gone, so a second tap cannot claim again.
        assertFalse(claim.hasOnClickListeners());
        // the server credits a gift once
        assertThrows(RuntimeException.class, () -> WelfareManager.INSTANCE.getMService().claimReadingGift("last").blockingFirst());
        assertEquals(20, new BookCoinRepository().getBalance().blockingFirst().getData().getBalance());

        // the welfare centre offers a 20% purchase coupon to receive; receiving it selects it
        WelfareManager.INSTANCE.setModuleList(WelfareManager.INSTANCE.getMService().fetchWelfareCenter("", null).blockingFirst().getActs());
        assertEquals(100, CouponDelegate.INSTANCE.getReBuyCoupon().getStatus());
        int id = CouponDelegate.INSTANCE.getReBuyCoupon().getCouponId();
        // clickReBuyCoupon works asynchronously; the wait ends when the coupon's id becomes the
        // selected one.
        CouponDelegate.INSTANCE.clickReBuyCoupon(app);
        waitFor(() -> CouponDelegate.INSTANCE.getSelectedCouponId() == id);
        // Receiving the same id a second time fails on the server.
        assertThrows(RuntimeException.class, () -> new BookCoinRepository().receiveCoupon(id).blockingFirst());

        // the coupon list pages this account's coupons
        AtomicReference<List<CouponRecord>> coupons = new AtomicReference<>();
        // queryCoupons hands its page to a callback. The second call asks with 1 in place of 0 and
        // gets an empty list, so the one coupon appears on the first page only.
        CouponDelegate.INSTANCE.queryCoupons("available", 0, 20, list -> { coupons.set(list); return Unit.INSTANCE; }, null);
        waitFor(() -> coupons.get() != null);
        assertEquals(1, coupons.get().size());
        assertEquals(20, coupons.get().get(0).getMaxDiscount());
        AtomicReference<List<CouponRecord>> next = new AtomicReference<>();
        CouponDelegate.INSTANCE.queryCoupons("available", 1, 20, list -> { next.set(list); return Unit.INSTANCE; }, null);
        waitFor(() -> next.get() != null);
        assertEquals(0, next.get().size());
    }
}
