/*
 * Checks three parts of the shorts tab in isolation, with no activity running: ShortsTabPresenter
 * driving a recording view against a local AppServer, the tag binding of the ShortsFinishRcdBook
 * card, and the scroll callback of ShortCityLinearLayoutManager. setUp starts the server and
 * points the stored host at it. It then switches RxJava's io and main schedulers to trampoline, so
 * the presenter's requests finish on the test thread before fetchShorts returns, and installs a
 * fresh in-memory database. tearDown resets both plugin hooks and stops the server, so later tests
 * in the same JVM get the real schedulers back.
 */
package com.daltedex.literaturemodule.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.Episodes;
import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity;
import com.daltedex.literaturemodule.shorts.contract.ShortsCityView;
import com.daltedex.literaturemodule.shorts.persenter.ShortsTabPresenter;
import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager;
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper;
import com.daltedex.literaturemodule.shorts.view.ShortsFinishRcdBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import server.AppServer;

/** The shorts tab loads its list from the server; an episode past the free ones stays locked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ShortsTabTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own request log.
     */
    private final AppServer server = new AppServer();

    /** The tab's view: keeps what the presenter shows. */
    static final class TabView implements ShortsCityView {
        /**
         * This test never moves the registry past its initial state.
         */
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        List<ShortsCityEntity> shown;
        boolean empty;

        @NonNull @Override public Lifecycle getLifecycle() { return lifecycle; }
        /**
         * Only the latest list is kept; appended pages are dropped, so the test checks the first
         * page alone.
         */
        @Override public void showCityList(List<ShortsCityEntity> cityList) { shown = cityList; }
        @Override public void appendCityList(List<ShortsCityEntity> cityList) { }
        @Override public void showCityEmpty() { empty = true; }
        @Override public void showLoading() { }
        @Override public void dismissLoading() { }
        @Override public void showToast(String toast) { }
    }

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // With both schedulers on trampoline, work scheduled on them runs at once on the calling
        // thread, which lets the assertions follow fetchShorts directly.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        MemoryDb.install();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    @Test
    public void listLoadsFromServerAndLockedEpisodeStaysLocked() {
        TabView view = new TabView();
        ShortsTabPresenter presenter = new ShortsTabPresenter();
        presenter.attachView(view);
        presenter.onCreate();
        presenter.fetchShorts();

        assertFalse(view.empty);
        assertNotNull(view.shown);
        List<Shorts> recommended = new ArrayList<>();
        for (ShortsCityEntity entity : view.shown) {
            // Entities of type 2 hold the recommended shorts; their lists are merged, so the count
            // covers every such section.
            if (entity.getType() == 2) recommended.addAll(entity.getShorts());
        }
        assertEquals(3, recommended.size());
        assertTrue(server.requests("a/api/go/joylit/shorts_discover").size() > 0);

        // The server lets the first unlockFree episodes play; the next one is locked and not paid.
        Shorts shorts = recommended.get(0);
        // The limit comes from the shorts' own unlockFree count; with unlockFree 2, episode 2 can
        // play and episode 3 cannot, whatever value the server sends.
        ShortsHelper.INSTANCE.setEpisodeLimit(shorts.getShortsId(), shorts.getUnlockFree());
        Episodes free = new Episodes();
        free.setShortsId(shorts.getShortsId());
        free.setEpisodeId(shorts.getUnlockFree());
        Episodes locked = new Episodes();
        locked.setShortsId(shorts.getShortsId());
        locked.setEpisodeId(shorts.getUnlockFree() + 1);
        assertTrue(ShortsHelper.INSTANCE.canPlayEpisode(free));
        assertFalse(ShortsHelper.INSTANCE.canPlayEpisode(locked));
    }

    @Test
    public void aRecommendedBookWithOneTagShowsIt() {
        Book book = new Book();
        book.setLanguage("en");
        book.setLabels(Collections.singletonList("Romance"));
        book.setShowLongRecommend(false);
        // A null AttributeSet builds the card as code would, without XML attributes.
        ShortsFinishRcdBook card = new ShortsFinishRcdBook(RuntimeEnvironment.getApplication(), null);

        card.bind(book, null);

        assertEquals("Romance", ((TextView) card.findViewById(R.id.tv_book_tag_1)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.tv_book_tag_2).getVisibility());
    }

    @Test
    public void aListScrolledDownReportsTheLastVisibleRowsShownHeight() {
        Map<Integer, Integer> reported = new HashMap<>();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        // The callback records the last height reported for each position and returns true; the
        // map is read only after layout.
        ShortCityLinearLayoutManager manager = new ShortCityLinearLayoutManager(RuntimeEnvironment.getApplication(),
                RecyclerView.VERTICAL, (position, height) -> { reported.put(position, height); return true; }, true);
        manager.attachToRecyclerView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // Every row is exactly 300 px high, which fixes where each row falls on the 1920
                // px screen.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                return new RecyclerView.ViewHolder(row) { };
            }
            @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 20; }
        });
        // The scroll is only requested here, before the list has a size; the layout pass below
        // applies it, putting row 5 at the top and rows 5 to 10 across 6 × 300 = 1800 px.
        list.scrollToPosition(5);
        // Exact measure specs give the list a fixed 1080 × 1920 size without a parent view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // rows 5..11 show; row 11 starts at 1800, so 120px of it is on screen
        int last = manager.findLastVisibleItemPosition();
        assertEquals(11, last);
        // If the callback never fired for row 11, get returns null and the unboxing cast throws
        // instead of failing the assert.
        assertEquals(120, (int) reported.get(last));
    }
}
