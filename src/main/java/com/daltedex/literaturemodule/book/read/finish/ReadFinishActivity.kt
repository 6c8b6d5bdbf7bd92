/*
 * Shows the end-of-reading page: one RecyclerView whose MultiTypeAdapter draws FlowModule rows
 * through four binders, picked by moduleType. initData reads the intent extras into fields and
 * statParams, builds the adapter and registers the shelf and welfare listeners. The presenter's
 * loadData result comes back through onBookListLoaded, which either shows an error page or fills
 * the adapter after inserting synthetic notify and check-in rows. bookList holds the same list
 * instance the adapter was given, so onToggleState can later remove the check-in row from it.
 * Lifecycle, scroll and layout callbacks forward to the adapter's start, resume, pause, release
 * and destroy calls.
 */
package com.daltedex.literaturemodule.book.read.finish

import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.finish.adapter.ReadFinishCheckInBinder
import com.daltedex.literaturemodule.book.read.finish.adapter.ReadFinishNotifyBinder
import com.daltedex.literaturemodule.book.read.finish.adapter.SameAuthorRecBinder
import com.daltedex.literaturemodule.book.read.finish.presenter.ReadFinishContract
import com.daltedex.literaturemodule.book.read.finish.presenter.ReadFinishPresenter
import com.daltedex.literaturemodule.book.read.finish.presenter.ReadFinishView
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreFlowFeedsBinder
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.model2.OngoingNotifyInfo
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import kotlinx.android.synthetic.main.activity_read_finish.*

class ReadFinishActivity: BaseMvpFragmentActivity<ReadFinishContract>(), ReadFinishView,
    IBookShelfListener, WelfareViewListener, ViewTreeObserver.OnGlobalLayoutListener, PageListener {

    // Intent extra names read in initParams; whoever starts this activity must put the extras
    // under these same keys.
    companion object {
        private const val KEY_BOOK_ID = "bookId"
        private const val KEY_CHAPTER_ID = "chapterId"
        private const val KEY_IS_FINISH = "isFinished"
    }

    // Set from the intent by initParams; 0 and false are also what a missing extra yields.
    private var bookId: Long = 0
    private var chapterId: Int = 0
    private var isFinished: Boolean = false
    private var layoutManager: LinearLayoutManager? = null
    // List last passed to onBookListLoaded, null before then or when the load returned null; it is
    // the very instance handed to the adapter, so removing from it in onToggleState changes the
    // adapter's items.
    private var bookList:ArrayList<FlowModule> ? = null
    // Synthetic check-in row, created only when the book is in reader sign; kept so onToggleState
    // can remove that exact instance.
    private var checkInItem: FlowModule? = null
    // Created on first access through initJoinPoints, so every caller works on one shared adapter.
    private val adapterLazy = lazy {
        MultiTypeAdapter(trackViews = true)
    }
    // Passed by reference to the binders and to each analytics report; initParams fills it before
    // initData creates the binders.
    private val statParams = mutableMapOf<String, Any>()

    private fun initParams(){
        bookId = intent.getLongExtra(KEY_BOOK_ID, 0L)
        chapterId = intent.getIntExtra(KEY_CHAPTER_ID, 0)
        isFinished = intent.getBooleanExtra(KEY_IS_FINISH, false)
        statParams["book_id"] = bookId
        statParams["chapter_id"] = chapterId
        // Example: an intent with isFinished true records status "completed", otherwise "ongoing".
        statParams["status"] = if (isFinished) "completed" else "ongoing"
    }

    private fun initListeners() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // An idle scroll state calls release on the adapter, and every other state calls pause.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    initJoinPoints().release()
                } else {
                    initJoinPoints().pause()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            }
        })
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            EventReporter.reportPath("reader_finish_back", statParams)
            finish()
        }

        // Opens home tab slide 1 and reports the event with the shared statParams; unlike back,
        // the page stays open.
        findViewById<ManropeRegularTextView>(R.id.tvStore).setOnClickListener {
            ActivityLauncher.openHomeTabSlide(1)
            EventReporter.reportPath("reader_finish_to_store", statParams)
        }
    }

    override fun getPresenterClass(): Class<out ReadFinishContract> {
        return ReadFinishPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_read_finish
    }

    // Shows the loading state and asks the presenter for data; the result arrives in
    // onBookListLoaded, which dismisses loading.
    override fun initViews() {
        showLoading()
        presenter?.loadData(bookId, isFinished)
    }

    override fun initData() {
        // Must run first: the binders built below receive bookId, isFinished and statParams, and
        // would otherwise get the defaults.
        initParams()
        recyclerView?.itemAnimator = null
        recyclerView?.setItemViewCacheSize(100)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(this).apply { initialPrefetchItemCount = 10 }
        recyclerView?.layoutManager = layoutManager
        // Registers one binder per row kind for FlowModule plus a linker that picks a binder from
        // moduleType; any type not listed, including the inserted "ongoing_notify", falls through
        // to ReadFinishNotifyBinder.
        initJoinPoints()
            .typeOf(FlowModule::class.java)
            .createMultiEndpoint(
                ReadFinishNotifyBinder(this, bookId.toInt(), isFinished, statParams),
                ReadFinishCheckInBinder(this),
                SameAuthorRecBinder(this, statParams),
                StoreFlowFeedsBinder(this, false, statParams)
            )
            .withClassLinker { _, item ->
                when (item.moduleType) {
                    "reader_check_in" -> ReadFinishCheckInBinder::class
                    "same_author_rec" -> SameAuthorRecBinder::class
                    "other_also_read" -> StoreFlowFeedsBinder::class
                    else -> ReadFinishNotifyBinder::class
                }
            }
        recyclerView?.adapter = initJoinPoints()
        initListeners()
        // Both registrations are undone in onDestroy.
        WelfareManager.addListener(this, this)
        BookShelfManager.addListener(this, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        initJoinPoints().destroy()
        BookShelfManager.removeListener(this)
        WelfareManager.removeListener(this)
    }

    override fun onGlobalLayout() {
        // Unregisters itself first, so each registration made in onBookListLoaded leads to a
        // single release on the adapter after the next layout.
        recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        initJoinPoints().release()
    }

    override fun onPause() {
        super.onPause()
        initJoinPoints().resume()
    }

    override fun onResume() {
        super.onResume()
        initJoinPoints().start()
    }

    // Retry from the error page: hides the error container and repeats the load done in initViews.
    override fun onPageResumed() {
        errorView?.visibility = View.GONE
        showLoading()
        presenter?.loadData(bookId, isFinished)
    }

    private fun showErrorFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorView, fragment)
    }

    override fun onToggleState(state: Boolean) {
        // Does nothing before a load has produced a list, when the user has not signed in today,
        // or when no check-in row was added; otherwise removes that row from the shared list and
        // refreshes the adapter on the UI thread.
        runOnUiThread {
            if (bookList != null && WelfareRewardDelegate.hasSignedInToday()) {
                checkInItem?.let { item ->
                    bookList?.let { list ->
                        list.remove(item)
                        initJoinPoints().items = list
                        initJoinPoints().notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onBookAdded(tag: Long, bookId: Long) {
        CustomToastUtils.showIconToast(this, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib)
    }

    override fun onBookListLoaded(books: ArrayList<FlowModule>?) {
        dismissLoading()
        // A null or empty result shows ErrorFragment inside errorView; bookList is still set to
        // that value at the end.
        if (books.isNullOrEmpty()) {
            errorView?.visibility = View.VISIBLE
            showErrorFragment(ErrorFragment.newInstance(this))
        } else {
            errorView?.visibility = View.GONE
            // For finished books an ongoing_notify row is put at index 0 unless the loaded list
            // already has one.
            if (isFinished) {
                val ongoing = books.firstOrNull { it.moduleType == "ongoing_notify" }
                if (ongoing == null) {
                    books.add(0, FlowModule().apply {
                        moduleType = "ongoing_notify"
                        ongoingNotify = OngoingNotifyInfo()
                    })
                }
            }
            if (WelfareRewardDelegate.isBookInReaderSign(bookId)) {
                checkInItem = FlowModule().apply {
                    moduleType = "reader_check_in"
                }
                // Example: [ongoing_notify, A, B] gives index 0, so the check-in row lands at 1;
                // with no notify row the index stays -1 and it goes in at 0.
                var firstNotifyIndex = -1
                for ((i, item) in books.withIndex()) {
                    if (item.moduleType == "ongoing_notify") {
                        firstNotifyIndex = i
                        break
                    }
                }
                // the check-in item goes right after the notify item, or first if there is none
                checkInItem?.let {
                    books.add(firstNotifyIndex + 1, it)
                }
            }
            initJoinPoints().items = books
            initJoinPoints().notifyDataSetChanged()
            // Defers to the next layout pass; onGlobalLayout then calls release on the adapter
            // once.
            recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }
        bookList = books
    }

    // Returns the single adapter held by adapterLazy; the first call creates it.
    private fun initJoinPoints(): MultiTypeAdapter {
        return adapterLazy.value
    }
}
