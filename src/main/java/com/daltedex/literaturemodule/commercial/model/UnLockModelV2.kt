/*
 * Keeps each book's unlocked chapters as ascending, non-overlapping ranges in three maps: text
 * chapters, audio chapters and a white list. The maps are loaded from preferences as Gson JSON and
 * written back there. init must run before any other call, because the maps are lateinit. Each add
 * or sync call merges ranges through insertRange and then rewrites that map's whole JSON under its
 * key. The get*ChapterRanges methods build a combined view from the stored ranges, a leading
 * 1..chapterCount range and the white-list ranges, without changing what is stored.
 */
package com.daltedex.literaturemodule.commercial.model

import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.literaturemodule.unlock.UnlockRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

class UnLockModelV2 : UnlockRepository, Serializable {


    /**
     * Each map goes from book id to that book's ranges, which insertRange keeps ascending and
     * disjoint; reading any map before init throws.
     */
    private lateinit var mUnlockMap: ConcurrentHashMap<Int, MutableList<UnlockRange>>
    private lateinit var mUnlockAudioMap: ConcurrentHashMap<Int, MutableList<UnlockRange>>
    private lateinit var mUnlockWhiteMap: ConcurrentHashMap<Int, MutableList<UnlockRange>>

    /**
     * A missing value, an empty string or any exception while reading or parsing gives a fresh
     * empty map, so a corrupt entry loses that map's data instead of failing init.
     */
    private fun initUnlockMap(key: String): ConcurrentHashMap<Int, MutableList<UnlockRange>> {
        return try {
            val string = PrefUtil.getKeyString(key, "")
            if (string.isEmpty()) {
                ConcurrentHashMap<Int, MutableList<UnlockRange>>()
            } else {
                Gson().fromJson(string, object : TypeToken<ConcurrentHashMap<Int, MutableList<UnlockRange>>>() {}.type) as ConcurrentHashMap<Int, MutableList<UnlockRange>>
            }
        } catch (e: Exception) {
            ConcurrentHashMap<Int, MutableList<UnlockRange>>()
        }
    }

    // Merges the range [start, start + count - 1] into the sorted range list, joining overlapping or adjacent ranges
    private fun insertRange(origin: List<UnlockRange>, start: Int, count: Int): MutableList<UnlockRange> {
        // Assumes origin is sorted and disjoint. Example: origin [1..3, 8..10] with start 4 and
        // count 2 gives s = 4..5, which touches 1..3 and grows to 1..5; 8..10 starts past 6, so
        // the result is [1..5, 8..10].
        var s = UnlockRange(start, start + count - 1)
        val l = ArrayList<UnlockRange>()
        // Set once s has been emitted ahead of the first range lying wholly after it; if that
        // never happens, s goes last.
        var invalidatePos = false
        for (range in origin) {
            when {
                range.b > s.e + 1 -> {
                    if (!invalidatePos) {
                        l.add(s)
                        invalidatePos = true
                    }
                    l.add(range)
                }
                range.e < s.b - 1 -> {
                    l.add(range)
                }
                else -> {
                    s = UnlockRange(min(range.b, s.b), max(range.e, s.e))
                }
            }
        }
        if (!invalidatePos)
            l.add(s)
        return l
    }

    override fun addUnlockAudioChapter(bookId: Int, begin: Int, count: Int) {
        // insertRange returns a new list, so the result must be stored back before the whole map
        // is saved.
        var l = mUnlockAudioMap[bookId] ?: ArrayList()
        l = insertRange(l, begin, count)
        mUnlockAudioMap[bookId] = l
        saveUnlockAudioChapter()
    }

    override fun addUnlockChapter(bookId: Int, begin: Int, count: Int) {
        var l = mUnlockMap[bookId] ?: ArrayList()
        l = insertRange(l, begin, count)
        mUnlockMap[bookId] = l
        saveUnlockChapter()
    }

    override fun findLastUnlockChapter(bookId: Int): Int {
        // Because the lists stay ascending, the last range has the highest end; returns 0 when the
        // book has no stored ranges.
        return mUnlockMap[bookId]?.lastOrNull()?.e ?: 0
    }

    override fun getUnlockAudioChapterRanges(bookId: Int, chapterCount: Int): List<UnlockRange> {
        // Works on a copy, so the removeAt and add calls below leave the stored list untouched.
        var l = mUnlockAudioMap[bookId]?.toMutableList() ?: ArrayList()
        val head = UnlockRange(1, chapterCount)
        if (l.isEmpty()) {
            l.add(head)
        } else {
            val first = l[0]
            // The head range and the first stored range overlap or touch, so the first range is
            // widened to start at 1, and insertRange then absorbs any later ranges the head
            // reaches. Example: stored [3..5, 9..9] with chapterCount 4 gives [1..5, 9..9], while
            // stored [10..12] takes the else branch and gives [1..4, 10..12].
            if (first.b <= head.e + 1) {
                val merged = UnlockRange(1, first.e)
                l.removeAt(0)
                l.add(0, merged)
                l = insertRange(l, 1, chapterCount)
            } else {
                l.add(0, head)
            }
        }
        (mUnlockWhiteMap[bookId]?.toMutableList() ?: ArrayList()).forEach {
            val s = it.b
            val c = it.count()
            if (c > 0) {
                l = insertRange(l, s, c)
            }
        }
        return l
    }


    override fun getUnlockChapterRanges(bookId: Int, chapterCount: Int): List<UnlockRange> {
        // Same steps as getUnlockAudioChapterRanges, applied to the text map.
        var l = mUnlockMap[bookId]?.toMutableList() ?: ArrayList()
        val head = UnlockRange(1, chapterCount)
        if (l.isEmpty()) {
            l.add(head)
        } else {
            val first = l[0]
            if (first.b <= head.e + 1) {
                val merged = UnlockRange(1, first.e)
                l.removeAt(0)
                l.add(0, merged)
                l = insertRange(l, 1, chapterCount)
            } else {
                l.add(0, head)
            }
        }
        (mUnlockWhiteMap[bookId]?.toMutableList() ?: ArrayList()).forEach {
            val s = it.b
            val c = it.count()
            if (c > 0) {
                l = insertRange(l, s, c)
            }
        }
        return l
    }

    override fun hasBookUnlock(bookId: Int): Boolean {
        // Only the text map is checked; audio and white-list ranges do not count.
        return mUnlockMap[bookId].isNullOrEmpty().not()
    }

    override fun init() {
        mUnlockMap = initUnlockMap(UNLOCK_CHAPTER_INFO)
        mUnlockAudioMap = initUnlockMap(UNLOCK_AUDIO_CHAPTER_INFO)
        mUnlockWhiteMap = initUnlockMap(UNLOCK_WHITE_CHAPTER_INFO)
    }

    override fun isAudioChapterUnlock(bookId: Int, chapter: Int): Boolean {
        mUnlockAudioMap[bookId]?.forEach {
            if (it.contains(chapter)) {
                return true
            }
        }
        return false
    }

    override fun isChapterUnlock(bookId: Int, chapter: Int): Boolean {
        mUnlockMap[bookId]?.forEach {
            if (it.contains(chapter)) {
                return true
            }
        }
        return false
    }

    override fun isWhiteChapterUnlock(bookId: Int, chapter: Int): Boolean {
        mUnlockWhiteMap[bookId]?.forEach {
            if (it.contains(chapter)) {
                return true
            }
        }
        return false
    }

    /**
     * Clears both memory and the stored keys, so a later init also starts empty.
     */
    override fun reset() {
        mUnlockMap.clear()
        mUnlockAudioMap.clear()
        mUnlockWhiteMap.clear()
        PrefUtil.deleteKey(UNLOCK_CHAPTER_INFO)
        PrefUtil.deleteKey(UNLOCK_AUDIO_CHAPTER_INFO)
        PrefUtil.deleteKey(UNLOCK_WHITE_CHAPTER_INFO)
    }


    fun saveUnlockAudioChapter() {
        val gson = Gson()
        val json = gson.toJson(mUnlockAudioMap)
        PrefUtil.setKey(UNLOCK_AUDIO_CHAPTER_INFO, json)
    }

    fun saveUnlockChapter() {
        val gson = Gson()
        val json = gson.toJson(mUnlockMap)
        PrefUtil.setKey(UNLOCK_CHAPTER_INFO, json)
    }

    fun saveUnlockWhiteChapter() {
        val gson = Gson()
        val json = gson.toJson(mUnlockWhiteMap)
        PrefUtil.setKey(UNLOCK_WHITE_CHAPTER_INFO, json)
    }

    override fun syncUnlockAudioChapter(bookId: Int, chapters: List<UnlockRange>): Boolean {
        var l = mUnlockAudioMap[bookId] ?: ArrayList()
        // With disjoint ranges, the sum equals the number of unlocked chapters. Merging can only
        // keep or raise it, so the method returns true exactly when the sync added chapters.
        val s = l.sumOf { it.count() }
        chapters.forEach {
            val start = it.b
            val c = it.count()
            if (c > 0) {
                l = insertRange(l, start, c)
            }
        }
        mUnlockAudioMap[bookId] = l
        val t = l.sumOf { it.count() }
        saveUnlockAudioChapter()
        return s != t
    }

    override fun syncUnlockChapter(bookId: Int, chapters: List<UnlockRange>): Boolean {
        // Same merge-and-compare as syncUnlockAudioChapter, applied to the text map.
        var l = mUnlockMap[bookId] ?: ArrayList()
        val s = l.sumOf { it.count() }
        chapters.forEach {
            val start = it.b
            val c = it.count()
            if (c > 0) {
                l = insertRange(l, start, c)
            }
        }
        mUnlockMap[bookId] = l
        val t = l.sumOf { it.count() }
        saveUnlockChapter()
        return s != t
    }

    override fun syncUnlockWhiteChapter(bookId: Int, chapters: List<UnlockRange>): Boolean {
        // Unlike the other sync methods, this replaces the book's white list outright. A change is
        // detected by comparing the joined toString forms, so the same ranges in a different order
        // count as a change.
        val l = mUnlockWhiteMap[bookId] ?: ArrayList()
        val before = StringBuilder()
        l.forEach {
            before.append(it.toString())
        }
        mUnlockWhiteMap[bookId] = chapters.toMutableList()
        val after = StringBuilder()
        chapters.forEach {
            after.append(it.toString())
        }

        saveUnlockWhiteChapter()

        return before.toString() != after.toString()
    }


    companion object {
        private const val UNLOCK_CHAPTER_INFO = "unlock_chapter_info_v2"
        private const val UNLOCK_AUDIO_CHAPTER_INFO = "unlock_audio_chapter_info_v2"
        private const val UNLOCK_WHITE_CHAPTER_INFO = "unlock_white_chapter_info_v2"
    }


}
