/*
 * Opens BookCoinPayDialog over a BookCoinDetailActivity backed by a local AppServer and checks
 * what it shows and what a purchase does. Before each test the host and the Retrofit domain point
 * at the server, the shared coin balance is set to 0, and the billing data handler is reset. After
 * each test the handler is reset again and the stack-up info is cleared, since both are shared
 * instances. Every wait goes through waitFor, which pumps the main looper until a condition holds.
 * The second test shows the no-ad cards and stack-up dialogs over the same screen and checks their
 * layout params.
 */
package com.daltedex.literaturemodule.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltedex.jlpurchase.billing.JLBillingDataHandler;
import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder;
import com.daltedex.literaturemodule.coin.model.BookCoinRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The coin pay dialog offers the server's packs, the account's coupon and stack-up offer; with no store a purchase answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class BookCoinPayDialogTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        // The balance is set to zero so that the later checks for no credit start from 0.
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
        JLBillingDataHandler.Companion.getInstance().reset();
    }

    @After
    public void tearDown() {
        server.stop();
        // the process would end here: drop the skus, coupons and offer it held
        JLBillingDataHandler.Companion.getInstance().reset();
        StackUpCoinsHolder.setInfo(null);
    }

    /**
     * Pumps the main looper and sleeps 20 ms until done holds or 10 seconds pass, then fails with
     * "timed out" if it still does not hold. The supplier is checked once more after the loop, so
     * a condition met on the last pass still counts.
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
    public void aPackBoughtFromTheDialogAnswersUnpaidAndCreditsNothing() throws Exception {
        // Receives a coupon on the server first, so the account has one coupon when the dialog
        // loads.
        new BookCoinRepository().receiveCoupon(501).blockingFirst();
        FragmentActivity activity = Robolectric.buildActivity(BookCoinDetailActivity.class).setup().get();
        BookCoinPayDialog.Companion.show(activity.getSupportFragmentManager(), "me_tab", true, false, 0L, 0, 0, null);
        // The dialog counts as loaded once its sku list has 3 items; on early passes the fragment
        // and its view may still be null, and the lambda returns false for both.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("TAG_BOOK_COIN_PAY");
            View v = f == null ? null : f.getView();
            return v != null && ((RecyclerView) v.findViewById(R.id.rvSku)).getAdapter().getItemCount() == 3;
        });
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("TAG_BOOK_COIN_PAY").getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.clCouponContainer).getVisibility());
        // none chosen yet: the coupon bar offers the account's one coupon
        assertEquals(activity.getString(R.string.joy_coin_037, 1), ((TextView) dialog.findViewById(R.id.couponUnSelected)).getText().toString());
        // The stack-up holder's sku is read only after the dialog's load; setUp does not fill it.
        assertEquals("coins_100", StackUpCoinsHolder.getSku().getSkuId());

        // tapping a pack starts the store purchase; no store answers, so nothing is paid
        RecyclerView packs = dialog.findViewById(R.id.rvSku);
        BaseQuickAdapter adapter = (BaseQuickAdapter) packs.getAdapter();
        // Calls the adapter's click listener for position 1 directly, as a tap on the second pack
        // would.
        adapter.getOnItemClickListener().onItemClick(adapter, packs, 1);
        // ShadowToast records the toasts shown, so the wait ends once the purchase flow posts its
        // message.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.joy_coin_018), ShadowToast.getTextOfLatestToast());
        // Nothing was credited, checked three ways: no purchase report to the server, a local
        // balance still at 0, and a server balance of 0.
        assertEquals(0, server.requests("a/api/go/joylit/add_coin_purchase").size());
        assertEquals(0, BookCoinDelegate.INSTANCE.getBalance());
        assertEquals(0, new BookCoinRepository().getBalance().blockingFirst().getData().getBalance());
    }

    @Test
    public void noAdCardsAndStackUpDialogsOpenOverTheCoinStore() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(BookCoinDetailActivity.class).setup().get();
        BookCoinPayDialog.Companion.show(activity.getSupportFragmentManager(), "me_tab", true, false, 0L, 0, 0, null);
        // The stack-up info must be loaded before the stack-up dialog below, which takes it as an
        // argument.
        waitFor(() -> StackUpCoinsHolder.getInfo() != null);
        // the no-ad cards offer lays its card out at the ratio its background needs
        BookCoinNoAdCardsDialog.Companion.show(activity.getSupportFragmentManager(), "me_tab", "mine", false, 0L, 0);
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("BookCoinNoAdCards");
            return f != null && f.getView() != null;
        });
        View card = activity.getSupportFragmentManager().findFragmentByTag("BookCoinNoAdCards").getView().findViewById(R.id.clContainer);
        // dimensionRatio is the ConstraintLayout ratio string; only its 360 width part is checked.
        assertTrue(((ConstraintLayout.LayoutParams) card.getLayoutParams()).dimensionRatio.startsWith("360:"));
        // the stack-up offer puts its this-time label over the tier that can be bought now
        BookCoinStackUpDialog.Companion.show(activity.getSupportFragmentManager(), StackUpCoinsHolder.getInfo(), 0, "me_tab", null, 0, 0, null);
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("BookCoinStackUpDialog");
            return f != null && f.getView() != null;
        });
        View label = activity.getSupportFragmentManager().findFragmentByTag("BookCoinStackUpDialog").getView().findViewById(R.id.tv_this_time);
        // bottomToTop stays UNSET when no such constraint is set, so any other value means the
        // label is anchored above a view.
        assertTrue(((ConstraintLayout.LayoutParams) label.getLayoutParams()).bottomToTop != ConstraintLayout.LayoutParams.UNSET);
    }
}
