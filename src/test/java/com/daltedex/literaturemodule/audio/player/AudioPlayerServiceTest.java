/*
 * Checks that the player service, given chapters, reports INITIALIZED first and ends in ERROR when
 * the stream lookup fails. The lookup goes to a local AppServer set as the host, which has no
 * stream info for these chapters. The test records every state the listener is told of and polls
 * until the last one is ERROR, then checks the service does not play.
 */
package com.daltedex.literaturemodule.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltedex.literaturemodule.audio.listener.AudioPlayerListener;
import com.daltedex.literaturemodule.audio.utils.AudioConst;
import com.daltedex.literaturemodule.data.db.entity.Chapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import org.robolectric.annotation.Config;
import server.AppServer;

/** The player service reports each chapter it is given; a chapter whose stream cannot be looked up ends in an error, not in playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class AudioPlayerServiceTest {

    /**
     * Started in setUp and stopped after the test.
     */
    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // Initialized before the host is written and the service is created.
        com.daltedex.library.utils.PrefsManager.Companion.init(
                org.robolectric.RuntimeEnvironment.getApplication(), "literature_sp", android.content.Context.MODE_PRIVATE);
        // the play-info lookup goes to the app's host setting: the local server, which knows no such stream
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a chapter of book 1001 whose audio file and sign come from the id: 2 gives "file-2"
     * and "sign-2".
     */
    private static Chapter chapter(long id) {
        Chapter c = new Chapter();
        c.setBookId(1001L);
        c.setChapterId(id);
        c.setAudioFile("file-" + id);
        c.setAudioSign("sign-" + id);
        return c;
    }

    @Test
    public void chapterWithoutStreamInfoEndsInError() {
        // Created directly, with no binding; the test talks to the service object itself.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        List<AudioConst.STATE> states = new ArrayList<>();
        // Only state changes are recorded; the other callbacks are ignored.
        service.setListener(new AudioPlayerListener() {
            @Override public void onFlagsChanged(boolean isPlaying, boolean playWhenReady) { }
            @Override public void onPlayingChanged(boolean isPlaying) { }
            @Override public void onProgress(long duration, long currentDuration) { }
            @Override public void onStateChange(AudioConst.STATE state, AudioConst.ERROR errorType) { states.add(state); }
        });

        // Given chapter 1, chapter 2 and 0L.
        service.prepare(chapter(1), chapter(2), 0L);
        // the lookup answers on its own thread, then the service moves on on the main thread
        for (int i = 0; i < 100 && states.get(states.size() - 1) != AudioConst.STATE.ERROR; i++) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The first state reported is INITIALIZED and the last is ERROR.
        assertEquals(AudioConst.STATE.INITIALIZED, states.get(0));
        assertEquals(AudioConst.STATE.ERROR, states.get(states.size() - 1));
        assertFalse(service.isPlaying());
        // Released at the end so the service holds nothing after the test.
        service.release();
    }
}
