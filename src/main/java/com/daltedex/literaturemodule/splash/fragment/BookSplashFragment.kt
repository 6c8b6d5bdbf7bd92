/*
 * Shows one book as a splash screen with a skip button that counts down, then hands control back
 * through SplashListener. View setup fills in the cover, title, description and up to two tags,
 * starts a flow that ticks once per second, and records the show. The screen ends on whichever
 * comes first: the countdown running out, a tap on skip, or a tap on the book. A tap on the book
 * also stores a read or detail link depending on fromCamp. Each exit reports one click event with
 * its action name before calling onSplashFinish.
 */
package com.daltedex.literaturemodule.splash.fragment

import android.view.View
import androidx.lifecycle.Lifecycle
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.extensions.FlowScope
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.splash.SplashBookDelegate
import com.daltedex.literaturemodule.splash.camp.CampBookDelegate
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.frag_splash_book.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class BookSplashFragment(
    private val fromCamp: Boolean,
    private val mBook: Book,
    private val mNtu: String,
    private val totalSeconds: Int = 3,
) : BaseSplashFragment() {

    private val backgrounds = arrayListOf(
        R.drawable.bg_splash_book_1,
        R.drawable.bg_splash_book_2,
        R.drawable.bg_splash_book_3,
        R.drawable.bg_splash_book_4,
        R.drawable.bg_splash_book_5,
    )

    private var countDownJob: Job? = null
    /**
     * Built once per fragment instance, with mNtu serving as both the query and the push id. The
     * same model goes with both the SHOW and CLICK records.
     */
    private val ntuModel = NtuModelBuilder.createFromQuery(mNtu).withPushId(mNtu).build()

    override fun getLayoutId(): Int = R.layout.frag_splash_book

    override fun initView() {
        showStatusBar()

        // One of the five backgrounds is picked at random each time the view is set up.
        rootContainer.setBackgroundResource(backgrounds.random())
        bookCover.loadHalfCornerCover(mBook.bookCoverImage)
        bookTitle.text = mBook.bookTitle
        bookDesc.text = mBook.bookDesc
        val tags = mBook.getAllTags(true)
        // Only the first two tags are shown. With one tag the second label is hidden, and with
        // none the whole row is hidden.
        if (tags.isEmpty()) {
            bookLabels.visibility = View.GONE
        } else {
            bookLabels.visibility = View.VISIBLE
            tags.getOrNull(0)?.let {
                bookLabelA.text = it
                bookLabelA.visibility = View.VISIBLE
            } ?: run {
                bookLabelA.visibility = View.GONE
            }
            tags.getOrNull(1)?.let {
                bookLabelB.text = it
                bookLabelB.visibility = View.VISIBLE
            } ?: run {
                bookLabelB.visibility = View.GONE
            }
        }

        bookContainer.setOnClickListener(this)
        bookSkip.setOnClickListener(this)

        bookSkip.text = getString(R.string.joy_purchase_act_005, totalSeconds)
        // With the default of 3 this is 2, so the flow emits 2, 1, 0 and the label shows 3, 2, 1
        // (each value plus one). A 1000 ms delay follows every emit, including the last, so
        // completion comes about 3 seconds after start.
        val totalSecond = totalSeconds - 1L
        val scope = FlowScope(this, Lifecycle.Event.ON_DESTROY)
        countDownJob = flow {
            for (time in totalSecond downTo 0) {
                emit(time)
                delay(1000)
            }
        }
            .flowOn(Dispatchers.Default)
            .onCompletion {
                // A cancel from skip, from a click on the book, or from the scope ending at
                // ON_DESTROY arrives as a CancellationException. It is ignored here, so the auto
                // report and the finish call fire only when the countdown runs out.
                if (it !is CancellationException) {
                    trackAction("auto")
                    listener?.onSplashFinish()
                }
            }
            .onEach {
                // The safe call skips the update when the synthetic lookup finds no view.
                bookSkip?.text =
                    getString(R.string.joy_purchase_act_005, it + 1)
            }
            .flowOn(Dispatchers.Main)
            .launchIn(scope)

        // The show is recorded each time initView runs, right after the countdown is started.
        ReadingRecorder.recordReadAction(NtuAction.SHOW, mBook.bookId, ntuModel)
        trackShow()
    }

    override fun onViewClicked(v: View) {
        when (v.id) {
            R.id.bookSkip -> {
                // Cancelling first keeps the countdown from also reporting auto and calling
                // onSplashFinish a second time.
                countDownJob?.cancel()
                countDownJob = null
                trackAction("skip")
                listener?.onSplashFinish()
            }
            R.id.bookContainer -> {
                countDownJob?.cancel()
                countDownJob = null
                // The link is stored before onSplashFinish, so it is already in preferences when
                // the listener runs.
                ReadingRecorder.recordReadAction(NtuAction.CLICK, mBook.bookId, ntuModel)
                trackAction("click")
                if (fromCamp) {
                    openBookRead(mBook.bookId, mNtu)
                } else {
                    openBookDetail(mBook.bookId, mNtu)
                }
                listener?.onSplashFinish()
            }
        }
    }

    private fun trackShow() {
        // Camp books set a cache flag and bump CampBookDelegate.showTimes, while other books are
        // marked shown by their id. In both events source is 0 for camp and 1 otherwise, and type
        // is always 1.
        if (!fromCamp) {
            SplashBookDelegate.markBookShown(mBook.bookId)
        } else {
            AppStateCache.setCampBookSplashShow(true)
            CampBookDelegate.showTimes++
        }
        EventReporter.reportPath(
            "Splash_book_show", mapOf(
                "bookid" to mBook.bookId,
                "source" to if (fromCamp) 0 else 1,
                "type" to 1
            )
        )
    }

    private fun trackAction(action: String) {
        // action is auto, skip or click, one for each of the three ways the splash can end.
        EventReporter.reportPath(
            "Splash_book_click", mapOf(
                "bookid" to mBook.bookId,
                "source" to if (fromCamp) 0 else 1,
                "type" to 1,
                "action" to action
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
