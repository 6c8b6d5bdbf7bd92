/*
 * Checks that a listening session adds its seconds to today's total and that the total is stored.
 * The test resets the tracker, runs a 90-second session on the emulated clock and reads the total
 * back from the tracker and from the stored string.
 */
package com.daltedex.literaturemodule.audio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Context;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.ShadowMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Listening time: a listening session adds its whole seconds to today's total, which is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ListeningTimeTest {

    @Test
    public void sessionIsAddedToTodayAndStored() {
        // Initialized before the tracker reads or writes stored time.
        PrefsManager.Companion.init(RuntimeEnvironment.getApplication(), "literature_sp", Context.MODE_PRIVATE);
        AudioTimeTracker tracker = AudioTimeTracker.INSTANCE;
        // Cleared first, since stored values can remain from earlier tests in the same JVM.
        tracker.resetAll();
        long before = tracker.getTodayAudioTime();

        tracker.start();
        // Moves the emulated clock 90 s without real waiting; exactly 90 is expected to be added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        tracker.stop();

        assertEquals(before + 90, tracker.getTodayAudioTime());
        // The stored total is kept as a string under "book_audio_time_info" that includes the 90.
        assertTrue(PreferenceStore.INSTANCE.getString("book_audio_time_info", "").contains("90"));
    }
}
