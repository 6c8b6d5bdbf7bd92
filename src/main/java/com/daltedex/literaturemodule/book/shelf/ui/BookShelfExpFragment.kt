/*
 * Shows the shelf as a grid, with a read-time header first and an extra add entry after the books,
 * and reloads it through ShelfTabViewModel. Reloads come from shelf and account listeners, from
 * resume and unhide, and from a staleness check against refreshInterval. The flags needRefresh,
 * isResumed, isReturning and lastRefreshTime are shared between the listeners, the LiveData
 * observer and the lifecycle callbacks. onViewCreated runs initView before observeShelfData, so
 * the RecyclerView, layoutManager and header exist before data arrives. ntuRecorder tracks
 * exposure: it starts after each layout pass, resets on new data, and stops scrolling while the
 * fragment is paused or hidden.
 */
package com.daltedex.literaturemodule.book.shelf.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.daltedex.dialer.base.account.AccountManager
import com.daltedex.dialer.base.account.AccountListener
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseFragment
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.book.serial.OffsetListener
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.shelf.ShelfExposureTracker
import com.daltedex.literaturemodule.book.shelf.ShelfState
import com.daltedex.literaturemodule.book.shelf.adapter.ShelfBookAdapter
import com.daltedex.literaturemodule.book.shelf.model.ShelfTabViewModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.home.view.HomeFloatView
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import java.io.Serializable

class BookShelfExpFragment : BaseFragment(), OffsetListener {
    private val viewModel: ShelfTabViewModel by lazy {
        ViewModelProvider(this).get(ShelfTabViewModel::class.java)
    }

    private val bookAdapter: ShelfBookAdapter by lazy { ShelfBookAdapter() }
    private var layoutManager: GridLayoutManager? = null
    /**
     * Lazy because requireView() only works once the view exists; the first access binds the
     * tracker to shelfRecycler and the adapter.
     */
    private val ntuRecorder: ShelfExposureTracker by lazy {
        ShelfExposureTracker(requireView().findViewById(R.id.shelfRecycler), bookAdapter)
    }
    private var shelfLoaded = false
    /**
     * Set by listeners when shelf data changed, cleared when the observer delivers data, and
     * checked when the fragment is shown again.
     */
    private var needRefresh = false
    private var readTimeView: TextView? = null
    private var isResumed = false
    private var lastRefreshTime = 0L
    /**
     * Set on every resume after the first; once true, data deliveries no longer call
     * refreshShelf(false).
     */
    private var isReturning = false
    private var isFirstResume = true
    /**
     * Milliseconds, since it is compared with a currentTimeMillis difference: 600_000 ms is ten
     * minutes.
     */
    private val refreshInterval = 600_000

    private val bookShelfListener = object : IBookShelfListener {
        // Adding a book syncs the shelf to the server, marks the local list stale and reports a
        // count change of +1.
        override fun onBookAdded(bookId: Long, serialId: Long) {
            viewModel.syncShelf2Server()
            needRefresh = true
            viewModel.reportShelfBookCount(true, 1)
        }

        override fun onEditModeChanged(editMode: Boolean) {
            // Only entering edit mode while resumed reloads at once; every other case defers the
            // reload through needRefresh.
            if (isResumed && editMode) {
                viewModel.loadShelfBooks()
            } else {
                needRefresh = true
            }
        }

        override fun onBooksRemoved(bookIds: List<Long>) {
            viewModel.syncShelf2Server()
            needRefresh = true
            // The reported count is the number of removed ids; removing two books reports (false,
            // 2).
            viewModel.reportShelfBookCount(false, bookIds.size)
        }
    }

    private val loginListener = object : AccountListener() {
        override fun onLogout() {
            viewModel.syncShelfFromServer()
        }

        // Any account status change reloads the shelf, whatever the status value.
        override fun onStatusChanged(status: Int) {
            viewModel.loadShelfBooks()
        }
    }

    companion object {
        fun newInstance() = BookShelfExpFragment()
    }

    override fun getLayoutId() = R.layout.item_add_shelf_in_shelf_tab

    /**
     * Returns the same as !isShelfEmpty().
     */
    fun tryLazyLoad() = viewModel.hasShelfBooks()

    fun isShelfEmpty() = !viewModel.hasShelfBooks()

    /**
     * Removing before adding means calling this again does not register the listeners twice.
     */
    fun observeShelfData() {
        BookShelfManager.removeListener(this)
        VirtualSerialManager.unregisterBookCallback(this)
        AccountManager.getInstance().removeListener(loginListener)
        BookShelfManager.addListener(this, bookShelfListener)
        VirtualSerialManager.registerBookCallback(this, this)
        // Bound to viewLifecycleOwner, so deliveries stop once the fragment's view is destroyed.
        viewModel.getFinallyLiveData().observe(viewLifecycleOwner, Observer { books ->
            PageTracker.endApiTrack("book_shelf", true)
            needRefresh = false
            // Null or empty data becomes an empty list, so the grid still shows the add entry
            // alone.
            val bookList = if (books.isNullOrEmpty()) mutableListOf() else books.toMutableList()
            EventReporter.reportValue("path_shelf", "key_get_shelf", bookList.size.toString())

            val displayList = appendAddEntry(bookList)
            bookAdapter.assignNtuModels(displayList)
            // Skipped until initView has created the layout manager.
            layoutManager?.let { ntuRecorder.resetExposure(it) }

            PageTracker.endPageTrack("book_shelf")
            // Only the first delivery sets lastRefreshTime, so refreshIfStale waits a full
            // interval after the first load.
            if (!shelfLoaded) {
                shelfLoaded = true
                viewModel.errorLiveData
                lastRefreshTime = System.currentTimeMillis()
            }
            if (!isReturning) refreshShelf(false)
        })

        AccountManager.getInstance().addListener(loginListener)
    }

    fun initView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.shelfRecycler)

        disableItemAnimations(recyclerView)

        val screenWidth = ScreenUtil.getScreenWidth()
        // A 1080×2340 screen (ratio about 2.17) gets 3 columns, a 1600×2000 screen (ratio 1.25)
        // gets 6, and a zero dimension falls back to 3.
        val screenHeight = ScreenUtil.getScreenHeight()
        // Wide screens get six columns, all others three
        val spanCount = if (screenWidth > 0 && screenHeight > 0 && screenHeight.toFloat() / screenWidth < 1.3f) 6 else 3
        layoutManager = object : GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false) {
            // Exposure tracking restarts after every layout pass, so newly laid-out items are
            // counted.
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                ntuRecorder.startExposure(recyclerView, this)
            }
        }

        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ShelfItemDecoration())
        bookAdapter.setHasStableIds(true)
        recyclerView.adapter = bookAdapter

        val headerView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_shelf_time_view, null)
        readTimeView = headerView.findViewById(R.id.frag_shelf_read_time_new)

        // The text is set before the adapter receives the header.
        updateReadTime()
        bookAdapter.setHeaderView(headerView)

        bookAdapter.setOnBookClickListener(ShelfItemClickListener())
        addScrollListener()
    }

    fun updateReadTime() {
        val readTime = ReadTimeTracker.getTodayReadTime()
        // Integer division: a reading time of 150 gives "2".
        readTimeView?.text = (readTime / 60).toString()
    }

    fun appendAddEntry(bookList: List<Book>): MutableList<Book> {
        val list = mutableListOf<Book>()
        list.addAll(bookList)
        // A sentinel Book with id -1 and type 1 goes last; each list passed in gets exactly one.
        list.add(Book(-1L).apply { type = 1 })
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same three listeners that observeShelfData registers.
        BookShelfManager.removeListener(this)
        AccountManager.getInstance().removeListener(loginListener)
        VirtualSerialManager.unregisterBookCallback(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding pauses exposure tracking. Showing resumes it, runs any deferred reload, fetches
        // online reading records and checks staleness.
        if (hidden) {
            ntuRecorder.scrolling = false
        } else {
            ntuRecorder.scrolling = true
            if (needRefresh) viewModel.loadShelfBooks()
            ContinueReadingHelper.fetchOnlineRecords(this)
            refreshIfStale()
        }
    }

    override fun onPause() {
        super.onPause()
        ntuRecorder.scrolling = false
        isResumed = false
    }

    override fun onResume() {
        super.onResume()
        ntuRecorder.scrolling = true
        // The first resume does a plain load. Later resumes call fetchRemoveCache(true) and the
        // staleness check instead.
        if (isFirstResume) {
            viewModel.loadShelfBooks()
            isFirstResume = false
        } else {
            isReturning = true
            refreshShelf(true)
            refreshIfStale()
        }
        updateReadTime()
        // Set last, so onEditModeChanged still defers reloads until resume work has started.
        isResumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeShelfData()
    }

    override fun onOffsetChanged(offset: Long) {
        // Any offset change redraws every item.
        bookAdapter.notifyDataSetChanged()
    }

    /**
     * Turns off all item animations of the shelf list.
     */
    private fun disableItemAnimations(recyclerView: RecyclerView) {
        recyclerView.itemAnimator?.apply {
            // Zero durations make inserts, changes, moves and removals appear at once.
            addDuration = 0L
            changeDuration = 0L
            moveDuration = 0L
            removeDuration = 0L
        }
        (recyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
    }

    private fun addScrollListener() {
        requireView().findViewById<RecyclerView>(R.id.shelfRecycler)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // Idle reports the state to the exposure tracker, folds the continue-reading
                    // view and posts false to the float view; dragging posts true; settling does
                    // nothing.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        ntuRecorder.onScrollStateChanged(recyclerView, newState)
                        ContinueReadingHelper.fold()
                        HomeFloatView.postState(false)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        HomeFloatView.postState(true)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
        })
    }

    private fun refreshIfStale() {
        // If the last refresh was 700,000 ms ago, 700,000 > 600,000, so the shelf reloads and the
        // timer restarts; while lastRefreshTime is still 0 the first check always reloads.
        if (System.currentTimeMillis() - lastRefreshTime > refreshInterval) {
            viewModel.loadShelfBooks()
            lastRefreshTime = System.currentTimeMillis()
        }
    }

    private fun refreshShelf(refresh: Boolean) {
        viewModel.fetchRemoveCache(refresh)
    }

    class ShelfItemClickListener : ShelfBookAdapter.OnBookClickListener {
        override fun onBookClick(view: View, entrance: BookReadEntrance, item: Book) {
            // When DoubleClickChecker reports a double click for the 1000 ms window, the click is
            // dropped.
            if (DoubleClickChecker.isDoubleClick(1000L)) return
            // Posts true to the shared edit LiveData before either screen opens.
            ShelfState.INSTANCE.editLiveData.postValue(true)
            if (item.showAudioRecord) {
                ActivityLauncher.startAudio(view.context, "shelf", entrance)
            } else {
                val intent = Intent(view.context, ReaderActivity::class.java)
                // The entrance is passed as a Serializable extra under the key "entrance".
                intent.putExtra("entrance", entrance as Serializable)
                view.context.startActivity(intent)
            }
        }
    }

    class ShelfItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = 0
            outRect.bottom = 0
            // 10dp on each side of every item puts 20dp between neighbouring columns, with no
            // vertical spacing.
            outRect.left = DensityUtils.dp2px(10f)
            outRect.right = DensityUtils.dp2px(10f)
        }
    }

}
