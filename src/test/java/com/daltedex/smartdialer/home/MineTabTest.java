package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.welfare.api.WelfareService;
import com.dorvitec.business.wwkk;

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

/** The mine tab's buy-coins button opens the coin pay dialog with the server's balance; with no store nothing is sold. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class MineTabTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void coinPayDialogShowsTheBalanceAndSellsNothingWithoutAStore() throws Exception {
        new WelfareService().doSignIn().blockingFirst(); // 5 coins on the account
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.item_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_book_coin_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment pay = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_BOOK_COIN_PAY");
        View view = pay.requireView();
        waitFor(() -> view.findViewById(R.id.tvRetry).getVisibility() == View.VISIBLE);
        assertEquals("5", ((TextView) view.findViewById(R.id.tvBookCoinNum)).getText().toString());
        assertEquals(5, BookCoinDelegate.INSTANCE.getBalance());
        assertEquals(0, server.requests("a/api/go/joylit/add_coin_purchase").size());
    }
}
