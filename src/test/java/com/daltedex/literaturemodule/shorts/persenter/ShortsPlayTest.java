package com.daltedex.literaturemodule.shorts.persenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.data.db.ShortsDao;
import com.daltedex.literaturemodule.data.db.entity.Episodes;
import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.MemoryDb;
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance;
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayRecord;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;
import com.daltedex.literaturemodule.shorts.contract.ShortsDetailView;
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;
import server.AppServer;

/**
 * Playing a shorts: its episodes come from the server and are kept in the local database, the first
 * episode plays and the next one follows, an episode past the free ones stays locked until it is
 * unlocked, and the watch progress goes into the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ShortsPlayTest {

    /** A shorts of the local catalogue: 4 episodes, the first 2 free. */
    private static final long SHORTS_ID = 40000001L;

    private final AppServer server = new AppServer();

    /** The player screen's view: keeps what the presenter shows. */
    static final class PlayView implements ShortsDetailView {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        Shorts shorts;
        List<Episodes> episodes;
        boolean error;

        @NonNull @Override public Lifecycle getLifecycle() { return lifecycle; }
        @Override public void showShortsLoading() { }
        @Override public void showShortsError() { error = true; }
        @Override public void showShorts(Shorts shorts) { this.shorts = shorts; }
        @Override public void showEpisodes(List<Episodes> episodeList) { episodes = episodeList; }
        @Override public void showRecommendBooks(ShortsRcdBooksResp rcdBooksResp) { }
        @Override public void showLoading() { }
        @Override public void dismissLoading() { }
        @Override public void showToast(String toast) { }
    }

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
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
    public void playsEpisodesKeepsLockAndHistory() {
        PlayView view = new PlayView();
        ShortsPresenter presenter = new ShortsPresenter();
        presenter.attachView(view);
        presenter.onCreate();
        presenter.playFromEntrance(new ShortsPlayEntrance(SHORTS_ID, -1, false, "other"));

        assertFalse(view.error);
        assertNotNull(view.shorts);
        assertEquals(4, view.episodes.size());
        assertTrue(server.requests("a/api/go/joylit/shorts_detail").size() > 0);
        ShortsDao dao = DBHandler.Companion.getInstance().getShortsDao();
        assertNotNull(dao.findShortsById(SHORTS_ID));
        assertEquals(4, dao.getEpisodesByShortsId(SHORTS_ID).size());

        // nothing watched yet: the first episode from its start, then the next one
        Pair<Episodes, Long> start = presenter.getCurrentEpisodeAndPosition();
        assertEquals(1, start.getFirst().getEpisodeId());
        assertEquals(0L, (long) start.getSecond());
        Episodes second = presenter.getEpisodeAt(start.getFirst().getEpisodeId());
        assertEquals(2, second.getEpisodeId());
        Episodes last = presenter.getEpisodeAt(4);
        assertNull(last);

        // the third episode is past the free ones: locked until its unlock is recorded
        Shorts shorts = presenter.getShorts();
        ShortsHelper.INSTANCE.setEpisodeLimit(SHORTS_ID, shorts.getUnlockFree());
        Episodes third = presenter.getNextEpisode(3);
        assertFalse(ShortsHelper.INSTANCE.canPlayEpisode(third));
        presenter.playEpisode(third, 3);
        assertTrue(ShortsHelper.INSTANCE.canPlayEpisode(third));

        // leaving at 45.5 s of episode 2 keeps it in the history, resumed one second early
        presenter.restorePlayRecord(new ShortsPlayRecord(2, 45500L, false));
        Shorts stored = dao.findShortsById(SHORTS_ID);
        assertEquals(2, stored.getWatchEpisodeId());
        assertEquals(44500L, stored.getWatchEpisodePosition());
        assertTrue(stored.getWatchTime() > 0);
    }
}
