/*
 * Runs the real home screen and player under Robolectric against the AppServer shared with
 * AppStartTest, following one shorts from the tab list to its player, a coin unlock and the
 * history row. The steps depend on their order: the in-memory database, the host and agreement
 * preferences and the awaited A/B parameter all come before HomeActivity is built. settle is how
 * time passes for the app, letting responses from other threads land and the main looper run what
 * they post. looksUp reads the server's request log, and tabList finds the tab's list among the
 * home's fragments.
 */
package com.daltedex.literaturemodule.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.welfare.api.WelfareService;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.AppServer;

/**
 * A shorts tapped in the shorts tab (on for this user by the A/B parameter div_video_EN_1111=2) opens its player: the
 * first episode plays, the next follows, a locked episode is refused with too few coins and unlocked with enough, and
 * the shorts watched shows in the tab's history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.PointedApp.class, shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ShortsFromTabTest {

    private static final AppServer server = AppStartTest.server;

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /**
     * Each of the 40 rounds advances the main looper by 50 ms of virtual time and then sleeps 25
     * ms of real time, so about 2 s pass on the looper and at least 1 s on the clock for
     * background responses to arrive.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static boolean looksUp(String mediaId) {
        // The leading slash keeps a longer id that merely ends in the same characters, such as
        // x40000001-1, from counting as 40000001-1.
        for (AppServer.Received r : server.requests("getplayinfo/v4/")) if (r.path.endsWith("/" + mediaId)) return true;
        return false;
    }

    private static RecyclerView tabList(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Returns null when no ShortsTabFragment is attached, as before the tab was opened.
            if (f instanceof ShortsTabFragment) return f.getView().findViewById(R.id.shorts_recyclerview);
        }
        return null;
    }

    @Test
    public void shortsPlaysGoesOnIsUnlockedAndKeptInHistory() throws Exception {
        MemoryDb.install();
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        AppStartTest.awaitParam("div_video_EN_1111", "2");
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        home.findViewById(R.id.item_shorts).performClick();
        settle();
        // the most played shorts: Return to Port Aster (4 episodes, 2 free)
        tabList(home).findViewById(R.id.shorts_city_item_type2).performClick();
        // The intent the click started is replayed into a new ShortsActivity, so the player
        // receives the same extras.
        Intent opened = shadowOf(home).getNextStartedActivity();
        ActivityController<ShortsActivity> controller = Robolectric.buildActivity(ShortsActivity.class, opened).setup();
        ShortsActivity shorts = controller.get();
        settle();
        ViewPager2 pager = shorts.findViewById(R.id.shorts_player_pager);
        TextView title = shorts.findViewById(R.id.shorts_bar_title);

        assertEquals("The Pier", title.getText().toString());
        assertTrue(looksUp("40000001-1"));
        // Pager positions count from 0, so position 1 is episode 2, whose media id is 40000001-2.
        pager.setCurrentItem(1);
        settle();
        assertEquals("The Key", title.getText().toString());
        assertTrue(looksUp("40000001-2"));

        // episode 3 is locked: with no coins its unlock opens the coin shop instead
        pager.setCurrentItem(2);
        settle();
        View unlock = shorts.findViewById(R.id.shorts_unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        shorts.findViewById(R.id.shorts_cover_unlock_action).performClick();
        settle();
        DialogFragment shop = (DialogFragment) shorts.getSupportFragmentManager().findFragmentByTag("TAG_BOOK_COIN_PAY");
        assertNotNull(shop);
        shop.dismiss();
        assertEquals(View.VISIBLE, unlock.getVisibility());

        // 30 coins from the sign-in task: the unlock spends 15 and episode 3 plays
        new WelfareService().doTask("login", 0, 0, 0, false).blockingFirst();
        BookCoinDelegate.INSTANCE.queryBalance(null);
        settle();
        shorts.findViewById(R.id.shorts_cover_unlock_action).performClick();
        settle();
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals(15, BookCoinDelegate.INSTANCE.getBalance());
        assertEquals("The Letters", title.getText().toString());
        assertTrue(looksUp("40000001-3"));

        // leaving keeps episode 3 in the history, which the tab shows on return
        controller.pause().stop().destroy();
        settle();
        assertEquals(3, DBHandler.Companion.getInstance().getShortsDao().findShortsById(40000001L).getWatchEpisodeId());
        // The home is only paused and resumed, not rebuilt, so the same tab fragment has to
        // refresh its list for the history row to appear.
        homeController.pause().resume();
        settle();
        assertNotNull(tabList(home).findViewById(R.id.shorts_city_item_type1));
    }
}
