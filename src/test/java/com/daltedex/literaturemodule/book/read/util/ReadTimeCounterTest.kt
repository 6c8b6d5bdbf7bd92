package com.daltedex.literaturemodule.book.read.util

import android.os.SystemClock
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ShadowMMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Time spent on a book's text pages in the reader is counted for today and for that book. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class ReadTimeCounterTest {

    @Test
    fun readingTimeIsRecordedForTheBook() {
        val app = RuntimeEnvironment.getApplication()
        AppMaster.init(app)
        PrefsManager.init(app, "read_time_test", 0)
        ReadTimeTracker.reset()

        // the reader opens book 42 and shows a text page for 20 s, then leaves it
        ReadTimeCounter.setBookId(42L)
        ReadTimeCounter.start()
        SystemClock.sleep(20_000L)
        ReadTimeCounter.stop()

        assertEquals(20L, ReadTimeTracker.getTodayBookReadTime(42L))
        assertEquals(20L, ReadTimeTracker.getTodayReadTime())
        assertEquals(20L, ReadTimeTracker.getTotalBookReadTime(42L))
    }
}
