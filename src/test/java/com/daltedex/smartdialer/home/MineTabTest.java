/*
 * Drives the mine tab against a local AppServer. One test follows the settings entry to the
 * settings screen and then to the language chooser. The other earns coins through WelfareService
 * and opens the coin pay dialog. setUp sets the app core, host preference, Retrofit's global
 * domain and a zero balance before any activity is built. The helpers tap only views that are on
 * screen, poll the main looper, and build each started activity from its intent.
 */
package com.daltedex.smartdialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.user.LanguageActivity;
import com.daltedex.literaturemodule.user.mine.settings.SettingsNewActivity;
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

/**
 * The mine tab's buy-coins button opens the coin pay dialog with the server's balance; with no store nothing is sold.
 * Its settings entry leads to the settings screen and its language entry to the language chooser.
 */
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
        // Reads back the host just stored, so it must come after the put above; Retrofit requests
        // then go to the local server.
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
        // Each test starts from a zero balance, so the 5 asserted later can only come from this
        // test's sign-in.
        BookCoinDelegate.INSTANCE.updateBalance(0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 15 s, running the main looper every 20 ms. The condition is checked once
     * more after the loop, so one met right at the deadline still passes; otherwise the test fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps a view as a user can: scrolled to, it is laid out with a height and lies on the screen. */
    private static void tap(View view) {
        assertNotNull(view);
        // The true flag asks for an immediate scroll, so a row below the visible area is brought
        // into view first.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // getGlobalVisibleRect is false for a view that is fully clipped or off screen, so a view
        // a user cannot reach fails here.
        assertTrue(view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T opened(Class<T> screen) {
        // Taking the next started activity removes it from the application's queue, so successive
        // calls check successive screens.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void settingsEntryLeadsToTheLanguageChooser() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(activity.findViewById(R.id.item_mine));
        RecyclerView entries = activity.findViewById(R.id.settingRecycler);
        View settings = null;
        // Scans only the rows the list has attached and keeps the one whose label equals the
        // settings string. If none matches, settings stays null and tap's assertNotNull fails.
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView text = entries.getChildAt(i).findViewById(R.id.txtSetting);
            if (text.getText().toString().equals(activity.getString(R.string.joy_mine_006))) settings = entries.getChildAt(i);
        }
        tap(settings);

        tap(opened(SettingsNewActivity.class).findViewById(R.id.settings_language));
        LanguageActivity chooser = opened(LanguageActivity.class);
        for (int id : new int[] {R.id.language_0, R.id.language_1, R.id.language_2, R.id.language_3}) {
            assertTrue(chooser.findViewById(id).getHeight() > 0);
        }
    }

    @Test
    public void coinPayDialogShowsTheBalanceAndSellsNothingWithoutAStore() throws Exception {
        new WelfareService().doSignIn().blockingFirst(); // 5 coins on the account
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(activity.findViewById(R.id.item_mine));
        tap(activity.findViewById(R.id.tv_book_coin_action));

        DialogFragment pay = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_BOOK_COIN_PAY");
        View view = pay.requireView();
        // The retry view turning visible marks the dialog as done loading. The balance and
        // purchase requests are read only after that.
        waitFor(() -> view.findViewById(R.id.tvRetry).getVisibility() == View.VISIBLE);
        assertEquals("5", ((TextView) view.findViewById(R.id.tvBookCoinNum)).getText().toString());
        assertEquals(5, BookCoinDelegate.INSTANCE.getBalance());
        assertEquals(0, server.requests("a/api/go/joylit/add_coin_purchase").size());
    }
}
