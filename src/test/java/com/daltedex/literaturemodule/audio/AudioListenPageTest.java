/*
 * Opens a book's listen page the way the detail screen does and drives it through its buttons
 * against a local AppServer and an in-memory database. The player service is created directly and
 * registered as the binder the app gets when it binds, so the page and AudioManager talk to this
 * instance. Progress is waited for by polling AudioManager's current chapter and state, and stream
 * lookups are checked in the requests the server recorded. A second test paginates one short
 * chapter and checks its word counts.
 */
package com.daltedex.literaturemodule.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.audio.player.AudioPlayerService;
import com.daltedex.literaturemodule.audio.utils.AudioConst;
import com.daltedex.literaturemodule.audio.utils.AudioPageData;
import com.daltedex.literaturemodule.audio.utils.AudioTimeTracker;
import com.daltedex.literaturemodule.audio.utils.ChapterPaginator;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.daltedex.literaturemodule.global.ActivityLauncher;
import com.daltedex.literaturemodule.shorts.MemoryDb;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import server.AppServer;

/**
 * A book's listen page, opened as the detail's listen button opens it: the last played chapter (here the first) is
 * ready, play plays it (its stream is looked up, the notification names book and chapter), next moves to the following
 * chapter, and the time listened counts as today's listening time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AudioListenPageTest {

    /**
     * Only the first test starts it; stop runs after both tests.
     */
    private final AppServer server = new AppServer();

    @After
    public void tearDown() {
        // AudioManager is a singleton; releasing the player keeps a chapter or state from reaching
        // the next test.
        AudioManager.INSTANCE.releasePlayer(true);
        server.stop();
    }

    /**
     * Forty rounds of 50 ms looper time and 25 ms real sleep: 2 s of looper time, about 1 s of
     * wall time, for the page to load.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** Waits, moving the clock in small steps, until chapter [id] is in [state]. */
    private static void await(long id, AudioConst.STATE state) throws InterruptedException {
        // Up to 400 rounds of 20 ms real sleep and 5 ms looper time; the assertions after the loop
        // fail with the actual chapter and state if the wait ran out.
        for (int i = 0; i < 400 && !(AudioManager.INSTANCE.getCurrentChapter().getChapterIdLong() == id
                && AudioManager.INSTANCE.getPlayState() == state); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertEquals(id, AudioManager.INSTANCE.getCurrentChapter().getChapterIdLong());
        assertEquals(state, AudioManager.INSTANCE.getPlayState());
    }

    private boolean looksUp(String mediaId) {
        // A lookup counts when its path ends in "/" plus the media id, e.g. "1001-1" for book
        // 1001, chapter 1.
        for (AppServer.Received r : server.requests("getplayinfo/v4/")) if (r.path.endsWith("/" + mediaId)) return true;
        return false;
    }

    @Test
    public void listenPlaysTheChapterGoesOnAndCountsTime() throws Exception {
        // Installed before the server and the page start reading chapters.
        MemoryDb.install();
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // the player's service, as the system runs it
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Any bindService for this component now receives this service's binder, as the system
        // would hand it out.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        ActivityLauncher.INSTANCE.startAudio(app, "detail_icon", new BookReadEntrance(1001L, 0L, false, false, false, false, null, 0));
        // The page is built from the Intent startAudio just started, with its extras.
        AudioActivity player = Robolectric.buildActivity(AudioActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Chapter 1: The Key Under the Stone", ((TextView) player.findViewById(R.id.audioChapterTitle)).getText().toString());

        // each chapter is a second long: the end-of-chapter timer keeps the player on it
        long before = AudioTimeTracker.INSTANCE.getTodayAudioTime();
        // Set before play, so chapter 1 is expected to end in COMPLETED rather than move on.
        AudioManager.INSTANCE.setTimer(AudioConst.TIMER.END_CHAPTER);
        player.findViewById(R.id.audioPlay).performClick();
        await(1, AudioConst.STATE.COMPLETED);
        // The play reached the server as a lookup for chapter 1's stream.
        assertTrue(looksUp("1001-1"));
        // the notification names the book and the chapter played
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4096);
        // Inflates the notification's RemoteViews so its texts can be read.
        View ntf = shown.contentView.apply(app, null);
        assertEquals("The Lighthouse Letters", ((TextView) ntf.findViewById(R.id.ntfBook)).getText().toString());
        assertEquals("Chapter 1: The Key Under the Stone", ((TextView) ntf.findViewById(R.id.ntfChapter)).getText().toString());

        // Next is pressed after chapter 1 completed; chapter 2 must start and be looked up.
        player.findViewById(R.id.audioNext).performClick();
        await(2, AudioConst.STATE.STARTED);
        assertTrue(looksUp("1001-2"));
        // 0.6 s heard, then paused: today's listening time grew
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.findViewById(R.id.audioPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only growth is checked, against the total read before the first play.
        assertTrue(AudioTimeTracker.INSTANCE.getTodayAudioTime() > before);
    }

    @Test
    public void shortChapterPageCountsItsTitleOnce() {
        // The paginator takes its layout from a real activity before paginating.
        ChapterPaginator.INSTANCE.initLayout(Robolectric.setupActivity(Activity.class));
        Chapter chapter = new Chapter();
        chapter.setChapterId(7L);
        chapter.setTitle("The Short Chapter");
        // Twenty words of text; the three-word title is added once, so 20 + 3 = 23 for both the
        // page and the chapter, all on one page.
        chapter.setWordsNum(20);
        List<AudioPageData> pages = ChapterPaginator.INSTANCE.paginate(chapter);
        assertEquals(1, pages.size());
        assertEquals(23, pages.get(0).getChapterWords());
        assertEquals(23, pages.get(0).getWords());
    }
}
