/*
 * Shows two shortcut entrances, classification and rank, filled by bindData from a BookCityEntity.
 * bindData hides the view when there are no shortcuts. For each matching shortcut it copies the
 * title and protocol into a TextView and loads the shortcut's image as that entrance's background
 * through a loader observable. Clicks go to openEntrance, which reads the protocol back from the
 * TextView tag, navigates, and reports an analytics click.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.bean.H5BookStoreRank
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.webview.WebViewActionRouter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class BookStoreClassifitionRankView : ConstraintLayout {
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        View.inflate(context, R.layout.layout_store_classification_rank_view, this)
        // Both click handlers pass the TextView rather than a shortcut, so the view's text and tag
        // are the only state carried from bindData to a click.
        findViewById<RelativeLayout>(R.id.rl_entrance_classification).setOnClickListener {
            openEntrance(findViewById(R.id.tv_classification))
        }
        findViewById<RelativeLayout>(R.id.rl_entrance_rank).setOnClickListener {
            openEntrance(findViewById(R.id.tv_rank))
        }
    }


    private fun openEntrance(view: TextView) {
        // The tag holds the shortcut protocol set in bindData; before bindData runs, or if the
        // protocol was null, it is null and the keyword fallback below decides where to go.
        val url = view.tag as? String
        val title = view.text.toString()

        if (url.isNullOrEmpty()) {
            // Branches are checked in order, so a title containing both keywords opens the
            // category search, and a title with neither keyword opens nothing.
            when {
                title.contains("分类") -> {
                    ActivityLauncher.startSearchCategory(context)
                }
                title.contains("排行") -> {
                    val bean = H5BookStoreRank()
                    bean.gender = UserInfoManager.getGender()
                    ActivityLauncher.startBookStoreRanking(context, bean)
                }
            }
        } else {
            WebViewActionRouter.handleAction(context, url, null)
        }

        when {
            title.contains("分类") -> {
                EventReporter.reportPath("path_store_entrance_click", mapOf("click" to 1, "type" to "sort"))
            }
            title.contains("排行") -> {
                EventReporter.reportPath("path_store_entrance_click", mapOf("click" to 1, "type" to "ranking"))
            }
        }
    }

    fun bindData(bean: BookCityEntity) {

        val shortcuts = bean.shortcuts

        // A null or empty list hides the whole view; the let block below then skips a null list,
        // and an empty one matches no entries.
        if (shortcuts.isNullOrEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }

        shortcuts?.let {
            // Only the first shortcut whose title contains the keyword is used; if none matches,
            // that TextView keeps its previous text and tag and no image is loaded.
            val classification = it.firstOrNull {
                it.title?.contains("分类") == true
            }
            val rank = it.firstOrNull {
                it.title?.contains("排行") == true
            }

            // Inside run, title, protocol and this refer to the Shortcut, so the view itself is
            // passed as this@BookStoreClassifitionRankView.
            classification?.run {
                findViewById<TextView>(R.id.tv_classification).text = title
                findViewById<TextView>(R.id.tv_classification).tag = protocol
                // Captured in doOnSubscribe so the subscription can be disposed once the loader
                // has emitted its single bitmap and completed.
                var disposable: Disposable? = null
                Observable.create(ClassificationIconLoader(this, this@BookStoreClassifitionRankView))
                        .compose(RxUtils.schedulerIO2Main())
                        .subscribeEx {
                            doOnSubscribe {
                                disposable = it
                            }

                            doOnNext {
                                // The bitmap becomes the background of the entrance container, not
                                // of the TextView.
                                findViewById<RelativeLayout>(R.id.rl_entrance_classification)
                                        .background = BitmapDrawable(context.resources, it)
                            }

                            onComplete {
                                disposable?.dispose()
                            }
                        }
            }

            // Same flow as the classification entry, using the rank views and RankIconLoader.
            rank?.run {
                findViewById<TextView>(R.id.tv_rank).text = title
                findViewById<TextView>(R.id.tv_rank).tag = protocol
                var disposable: Disposable? = null
                Observable.create(RankIconLoader(this, this@BookStoreClassifitionRankView))
                        .compose(RxUtils.schedulerIO2Main())
                        .subscribeEx {
                            doOnSubscribe {
                                disposable = it
                            }

                            doOnNext {
                                findViewById<RelativeLayout>(R.id.rl_entrance_rank).background = BitmapDrawable(context.resources, it)
                            }

                            onComplete {
                                disposable?.dispose()
                            }
                        }
            }

            // Both show events are sent whenever the list is non-null, whichever entries actually
            // matched.
            EventReporter.reportPath("path_store_entrance_show", mapOf("show" to 1, "type" to "sort"))
            EventReporter.reportPath("path_store_entrance_show", mapOf("show" to 1, "type" to "ranking"))
        }
    }
}
