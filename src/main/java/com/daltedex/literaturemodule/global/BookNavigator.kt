package com.daltedex.literaturemodule.global

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cloud.noveltracer.NtuModel
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackEntrance
import com.daltedex.literaturemodule.book.store.v2.NewBookBestRecommendActivity
import com.daltedex.literaturemodule.welfare.WelfareManager

/**
 * Short names for the moves that store and reader views make; each goes through ActivityLauncher.
 */
object BookNavigator {

    fun openBookDetail(context: Context, entrance: BookDetailEntrance) =
        ActivityLauncher.startBookDetail(context, entrance)

    fun openBookDetail(context: Context, bookId: Long, ntuModel: NtuModel) =
        ActivityLauncher.startBookDetail(context, BookDetailEntrance(bookId, "", ntuModel))

    fun toBookDetail(context: Context, entrance: BookDetailEntrance) = openBookDetail(context, entrance)

    /** The welfare page, opened from [source]; it does not sign in by itself. */
    fun goWelfarePage(context: Context, source: String) = ActivityLauncher.startWelfare(context, false)

    /** The home screen at tab [index]. */
    fun openMainTab(index: Int) = ActivityLauncher.openHomeTabSlide(index)

    fun navigate(tabIndex: Int) = openMainTab(tabIndex)

    /** The full list behind a new-books block; [channelId] names the block. */
    fun openMore(context: Context, channelId: Int) {
        val intent = Intent(context, NewBookBestRecommendActivity::class.java)
        intent.putExtra("KEY_CHANNEL_ID", channelId)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    fun openRank(context: Context, gender: Int, rank: String) = ActivityLauncher.noOpStart(context, gender, rank)

    /** Back to the home screen at tab [index], closing the screens above it. */
    fun backToMain(index: Int) = openMainTab(index)

    fun toReadFinish(context: Context, bookId: Long, chapterIndex: Int, isFinished: Boolean) =
        ActivityLauncher.startReadFinish(context, bookId, chapterIndex, isFinished)

    fun toReadingChallenge(context: Context, isReader: Boolean, source: String) =
        ActivityLauncher.startReadingChallenge(context, isReader, source)

    fun toReadFeedback(context: Context, entrance: ReadFeedbackEntrance) =
        ActivityLauncher.startReadFeedback(context, entrance)

    /** The audio player for [entrance], opened from [from]. */
    fun toListen(context: Context, from: String, entrance: BookReadEntrance) =
        ActivityLauncher.startAudio(context, from, entrance)

    /** A reading task: resumes the first of the welfare page's books; with none loaded nothing opens. */
    fun navigateToRead(context: Context, source: String) {
        val book = WelfareManager.books?.firstOrNull() ?: return
        ActivityLauncher.startReader(context, BookReadEntrance(bookId = book.bookId, ntuModel = book.ntuModel), source)
    }
}
