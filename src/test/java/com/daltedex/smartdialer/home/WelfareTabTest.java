/*
 * Opens the welfare tab against a local AppServer and waits for its fragment and the
 * incentive-centre request. It then taps the check-in button and waits until the coin balance,
 * zeroed in setUp, reaches 5, with exactly one sign request sent.
 */
package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.dorvitec.business.wwkk;
import com.daltedex.literaturemodule.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The welfare tab loads the centre from the server and offers today's check-in, which credits its coins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class WelfareTabTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        // Zeroed so that the wait for a balance of 5 below can only be met by this test's
        // check-in.
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 15 s, running the main looper every 20 ms. It checks once more after the loop
     * and fails with "timed out" if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void checkInFromTheWelfareTabCreditsTodaysCoins() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.item_welfare).performClick();
        // Waits until a fragment is added under the welfare tag; the tab's fragment appears only
        // after the main looper runs posted work.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG_WELFARE_TAB") != null);
        assertTrue(server.requests("a/api/go/joylit/incentive_center").size() > 0);

        // The fragment under this tag is a DialogFragment, and its view holds the check-in button.
        DialogFragment checkIn = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WELFARE_TAB");
        checkIn.requireView().findViewById(R.id.ll_btn).performClick();
        waitFor(() -> BookCoinDelegate.INSTANCE.getBalance() == 5);
        // Exactly one: the single tap must send one sign request, with no repeat.
        assertEquals(1, server.requests("a/api/go/joylit/do_sign").size());
    }
}
