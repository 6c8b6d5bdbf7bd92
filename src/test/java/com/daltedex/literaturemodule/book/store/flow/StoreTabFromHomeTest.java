package com.daltedex.literaturemodule.book.store.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cloud.noveltracer.ReadingRecorderTest;
import com.daltedex.library.adapter.JLDelegateNotFoundException;
import com.daltedex.library.adapter.MultiTypeAdapter;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.AppStartTest;
import com.daltedex.smartdialer.home.HomeActivity;
import com.hifiction.novel.android.R;
import com.stx.xhb.androidx.XBanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.AppServer;

/**
 * The home screen's store tab loads the store's modules from the server and lists them; New Arrivals' "all"
 * screen lists every book, and a tag and a filter chosen in "You Might Like" narrow its feed. The books the tab shows
 * are reported as shown again when the user comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StoreTabFromHomeTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        AppStartTest.activatedInstall(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    /** The home screen's store tab, once its modules have loaded. */
    private RecyclerView openStore() throws InterruptedException {
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        home.findViewById(R.id.item_store).performClick();
        StoreFlowFragment store = null;
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof StoreFlowFragment && !f.isHidden()) store = (StoreFlowFragment) f;
            }
            if (store != null) list = store.getView().findViewById(R.id.recycler);
            Thread.sleep(50);
        }
        return list;
    }

    /** Lets the app's work run; taps after it are more than the app's double-tap interval (500 ms) apart. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The titles of the rows a list lays out. */
    private static List<String> titles(RecyclerView list, int titleId) {
        assertTrue(list.getHeight() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    @Test
    public void storeTabListsTheServersModules() throws Exception {
        RecyclerView list = openStore();
        // the server's modules, with the you-may-like tags put before the you-may-like books
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Popular Picks", ((TextView) first.findViewById(R.id.tv_module_title)).getText().toString());
        assertEquals("The Cartographer's Lie", ((TextView) first.findViewById(R.id.tv_book_name_new)).getText().toString());
        // an item of a kind the list has no row for is refused, not drawn with the first kind's row
        try {
            ((MultiTypeAdapter) list.getAdapter()).resolveViewType(0, "no module");
            fail();
        } catch (JLDelegateNotFoundException expected) {
        }
    }

    @Test
    public void storeReportsItsShownBooksAgainWhenTheUserComesBack() throws Exception {
        openStore();
        settle();
        List<Object> shown = new ArrayList<>();
        ReadingRecorderTest.enableTracking((eventId, properties) -> {
            if ("SHOW".equals(properties.get("action"))) shown.add(properties.get("book_id"));
        });

        homeScreen.pause().resume();
        settle();
        assertFalse(shown.isEmpty());
    }

    @Test
    public void newArrivalsAllListsTheBooksNewestFirst() throws Exception {
        RecyclerView list = openStore();
        // scrolled to as a user does, again if the tab goes back to its top as it is shown
        for (int i = 0; i < 20 && list.findViewById(R.id.tv_module_all) == null; i++) {
            list.scrollToPosition(2);
            settle();
        }
        list.findViewById(R.id.tv_module_all).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        StoreNewArrivalsActivity all = Robolectric.buildActivity(StoreNewArrivalsActivity.class, opened).setup().get();
        RecyclerView books = all.findViewById(R.id.recycler);
        for (int i = 0; i < 20 && books.getChildCount() == 0; i++) settle();
        assertEquals(6, books.getAdapter().getItemCount());
        assertEquals("Murder at Low Water", titles(books, R.id.tv_book_name).get(0));
    }

    @Test
    public void youMightLikeTagAndFilterChangeTheFeed() throws Exception {
        RecyclerView list = openStore();
        // the tags at the top, the feed below them
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        settle();
        View tagsView = list.findViewById(R.id.view_you_may_like_tags);
        RecyclerView tags = tagsView.findViewById(R.id.rcy_tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            View tag = tags.getChildAt(i);
            if ("Magic".equals(((TextView) tag.findViewById(R.id.tv_tag)).getText().toString())) tag.performClick();
        }
        settle();
        RecyclerView feed = list.findViewById(R.id.rcy_books);
        assertEquals("[The Cartographer's Lie, Runes of the Hollow Road]", titles(feed, R.id.tv_book_name_new).toString());

        // the filter popup's rows, labelled; "Completed" keeps the finished one
        tagsView.findViewById(R.id.ll_tags_status).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String completed = home.getString(R.string.joy_store_024);
        assertEquals(completed, ((TextView) popup.findViewById(R.id.sCompleted_Text)).getText().toString());
        popup.findViewById(R.id.sCompleted).performClick();
        settle();
        assertEquals(completed, ((TextView) tagsView.findViewById(R.id.tv_tags_status)).getText().toString());
        assertEquals("[The Cartographer's Lie]", titles(feed, R.id.tv_book_name_new).toString());
    }

    @Test
    public void swipingTheRankingsToTheNextRankHighlightsItsTab() throws Exception {
        RecyclerView list = openStore();
        for (int i = 0; i < 20 && list.findViewById(R.id.view_rank) == null; i++) {
            list.scrollToPosition(1);
            settle();
        }
        View rank = list.findViewById(R.id.view_rank);
        TextView second = rank.findViewById(R.id.tv_rank_trending);
        assertEquals(Color.parseColor("#515151"), second.getCurrentTextColor());
        // a swipe ends on the next page, as the pager sets it
        ViewPager pager = ((XBanner) rank.findViewById(R.id.xb_hot_rank)).getViewPager();
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertEquals(Color.WHITE, second.getCurrentTextColor());
        assertEquals(Color.parseColor("#515151"), ((TextView) rank.findViewById(R.id.tv_rank_hot)).getCurrentTextColor());
    }
}
