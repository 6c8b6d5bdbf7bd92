package com.daltedex.literaturemodule.global

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cloud.noveltracer.NtuModel
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.NewBookBestRecommendActivity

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
}
