package com.daltedex.readerad.handler

import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ShadowMMKV
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The unlock block of a locked chapter: with too few coins (no ticket, no VIP) nothing is unlocked. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class ChapterUnlockContractTest {

    @Test
    fun unlockIsRefusedWithoutCoins() {
        val app = RuntimeEnvironment.getApplication()
        AppMaster.init(app)
        PrefsManager.init(app, "chapter_unlock_test", 0)
        BookCoinDelegate.updateBalance(10)

        val events = ArrayList<String>()
        val contract = ChapterUnlockContract(0, app, 1080, null, object : ChapterUnlockContract.OnUnlockListener {
            override fun onUnlockSucceeded(type: String, chapterId: Int, amount: Int, count: Int, ticketInfo: Pair<Int, Int>?) {
                events.add("succeeded")
            }

            override fun onUnlockCancelled() {
                events.add("cancelled")
            }
        })
        // the chapter costs 30 coins, the balance is 10
        contract.unlock(30)

        assertTrue(events.contains("cancelled"))
        assertFalse(events.contains("succeeded"))
        assertEquals(10, BookCoinDelegate.getBalance())
        assertFalse(UnlockManager.getInstance().isChapterUnlocked(0L, 0))
        // with the price in coins the same check lets the chapter be unlocked
        assertEquals(ChapterUnlockContract.UnlockWay.COIN, ChapterUnlockContract.decide(30, 30, false, false))
    }
}
