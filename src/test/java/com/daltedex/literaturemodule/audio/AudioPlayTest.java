/*
 * Plays a book's audio through AudioManager with the player service bound, chapters coming from
 * the local AppServer and an in-memory database. Rx IO and main-thread work runs at once on the
 * calling thread, while computation work runs on a TestScheduler, so timers only fire when the
 * test advances that clock. Each test starts from the first chapter opened in setUp, then checks
 * moving to the next chapter, the sleep timer, or the notification's play/pause button. tearDown
 * releases the player and resets the Rx hooks so later tests get real schedulers again.
 */
package com.daltedex.literaturemodule.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.audio.ntf.AudioNotifyReceiver;
import com.daltedex.literaturemodule.audio.player.AudioPlayerService;
import com.daltedex.literaturemodule.audio.utils.AudioConst;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.daltedex.literaturemodule.shorts.MemoryDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import kotlin.Pair;
import server.AppServer;

/** A book's audio: chapters come from the server, a chapter plays, the next follows, the sleep timer stops it, the notification's button pauses it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AudioPlayTest {

    private final AppServer server = new AppServer();
    /**
     * Virtual time: nothing scheduled on it runs until advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        MemoryDb.install();
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // Hooks set before the service and the book are opened, so their streams already use these
        // schedulers.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Any bind to this component gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        // a book of the local catalogue that has audio chapters
        AudioManager.INSTANCE.tryOpenBook("test", new BookReadEntrance(1001L, 0L, false, false, false, false, null, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // AudioManager is a singleton, so its player is released before the next test.
        AudioManager.INSTANCE.releasePlayer(true);
        // Both resets are needed; otherwise later tests would keep the trampoline and the test
        // clock.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /**
     * Plays the chapter AudioManager reports as last played, from 0; the pair's second value is
     * not used.
     */
    private Chapter startFirstChapter() {
        Pair<Chapter, Long> last = AudioManager.INSTANCE.getLastPlayedChapter();
        Chapter first = last.getFirst();
        assertNotNull(first);
        AudioManager.INSTANCE.playChapter(first, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        return first;
    }

    @Test
    public void playsAChapterThenTheNext() {
        Chapter first = startFirstChapter();
        assertEquals(first.getChapterIdLong(), AudioManager.INSTANCE.getCurrentChapter().getChapterIdLong());

        AudioManager.INSTANCE.playNextChapter();
        shadowOf(Looper.getMainLooper()).idle();
        // The next chapter's id is the first's plus one.
        assertEquals(first.getChapterIdLong() + 1, AudioManager.INSTANCE.getCurrentChapter().getChapterIdLong());
    }

    @Test
    public void sleepTimerStopsPlayback() {
        startFirstChapter();
        AudioManager.INSTANCE.setTimer(AudioConst.TIMER.TIMING_10);
        // Ten virtual minutes pass at once, firing the timer set just before.
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idle();

        // A fired timer goes back to UNTIMED, and both AudioManager and the service stop.
        assertEquals(AudioConst.TIMER.UNTIMED, AudioManager.INSTANCE.getTimerType());
        assertFalse(AudioManager.INSTANCE.isPlayerPlaying());
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationShowsAndItsButtonPauses() {
        Chapter first = startFirstChapter();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing chapter's notification is posted under id 4096.
        assertNotNull(shadowOf(manager).getNotification(4096));

        // the play/pause button of a notification built while playing
        Intent tap = new Intent(AudioNotifyReceiver.ACTION_AUDIO_ACTION)
                .putExtra(AudioNotifyReceiver.EXTRA_BOOK_ID, 1001L)
                .putExtra(AudioNotifyReceiver.EXTRA_CHAPTER_ID, (int) first.getChapterIdLong())
                .putExtra(AudioNotifyReceiver.EXTRA_PLAYING, true);
        // Called directly, not broadcast, so the receiver runs at once with this Intent.
        new AudioNotifyReceiver().onReceive(app, tap);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AudioManager.INSTANCE.isPlayerPlaying());
        assertFalse(service.isPlaying());
    }
}
