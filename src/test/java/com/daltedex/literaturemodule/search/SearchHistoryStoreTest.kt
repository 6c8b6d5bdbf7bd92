/*
 * Sets up the preference storage, clears the history, then adds twelve keywords and repeats one.
 * It checks the ten-entry cap and the order, and that the static read matches the list
 * addSearchHistory returned.
 */
package com.daltedex.literaturemodule.search

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ShadowMMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search history: newest first, a repeat moves to the front, ten entries at most, clear empties it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class SearchHistoryStoreTest {

    @Test
    fun keywordsAreKeptNewestFirstUpToTen() {
        PrefsManager.init(RuntimeEnvironment.getApplication(), "literature_sp", Context.MODE_PRIVATE)
        SearchHistoryStore.clearSearchHistory()
        val store = SearchHistoryStore()

        (1..12).forEach { store.addSearchHistory("book$it") }
        // After book1 to book12, the ten kept are book12 down to book3; adding book5 again moves
        // it to the front, so ten remain, with book12 and book11 next.
        val history = store.addSearchHistory("book5")

        assertEquals(10, history.size)
        assertEquals(listOf("book5", "book12", "book11"), history.take(3))
        assertEquals(history, SearchHistoryStore.getSearchHistory())

        SearchHistoryStore.clearSearchHistory()
        // Clearing through the companion also empties what the instance reads, so both read one
        // stored list.
        assertTrue(store.getSearchHistory().isEmpty())
    }
}
