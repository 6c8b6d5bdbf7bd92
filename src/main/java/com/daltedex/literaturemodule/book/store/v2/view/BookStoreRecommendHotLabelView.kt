/*
 * Shows a book-store card with a horizontal row of hot labels above a four-column grid of at most
 * eight books. A label tap is passed to the callback set through setOnLabelChangeCallback, with
 * this view as the BookListCallback. The owner then answers through showBookList, which either
 * replaces the grid or remembers the failed label so it can be tapped again. bind must run before
 * onExposed or showBookList, because both read the lateinit lists. Taps on tv_more go through a
 * throttled subject that is mapped to the user's gender before the search category page opens.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.adapter.BookStoreHotLabelAdapter
import com.daltedex.literaturemodule.book.store.v2.adapter.BookStoreRecommendHotLabelBooksAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.RecyclerRecordHelper
import com.dalmeria.readerlib.util.Utils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class BookStoreRecommendHotLabelView constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), BookListCallback, RecorderProvider, ExposureListener {
    /**
     * Each call builds a new RecyclerRecordHelper on rvBooks, which reports visible grid positions
     * back to onExposed.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return RecyclerRecordHelper(findViewById<RecyclerView>(R.id.rvBooks), this)
    }

    private lateinit var labelList: List<BookLabel>
    private lateinit var bookList: List<Book>
    /**
     * Holds the holder position from the last bind and is passed unchanged to the label callback;
     * it is -1 until bind runs.
     */
    private var adapterPosition: Int = -1
    /**
     * Holds the label index whose book load came back null or empty; -1 means no retry is pending.
     */
    private var selectedLabelIndex: Int = -1
    private val labelAdapter: BookStoreHotLabelAdapter by lazy {
        BookStoreHotLabelAdapter()
    }
    private val bookAdapter: BookStoreRecommendHotLabelBooksAdapter by lazy {
        BookStoreRecommendHotLabelBooksAdapter()
    }
    private var currentBean: BookCityEntity? = null
    /**
     * Carries tv_more taps into the throttled stream set up in init; the emitted value is ignored
     * later.
     */
    private val publishSubject: PublishSubject<String> by lazy {
        PublishSubject.create<String>()
    }
    private var onLabelChangeCallback: ((
            adapterPosition: Int,
            selectedIndex: Int,
            commonLabelContent: String,
            commonLabelNid: String,
            commonClassIdContent: Int,
            classIdContent: Int,
            callback: BookListCallback) -> Unit)? = null

    fun setOnLabelChangeCallback(callback: ((Int, Int, String, String, Int, Int, BookListCallback) -> Unit)?) {
        onLabelChangeCallback = callback
    }

    init {
        inflate(context, R.layout.layout_book_store_recommend_hot_label, this)
        findViewById<HorizontalEdgeFadingRecyclerView>(R.id.rvHotLabels)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context).apply { orientation = RecyclerView.HORIZONTAL }
            labelAdapter.setOnItemClickListener { _, _, position ->
                if (Utils.isFastClick(500L)) {
                    return@setOnItemClickListener
                }
                labelAdapter.data[position]?.let { label ->
                    // Re-selecting the current label only fires again after a failed load
                    if (position != labelAdapter.getSelectedPosition() || position == selectedLabelIndex) {
                        onLabelChangeCallback?.invoke(
                                adapterPosition,
                                position,
                                label.ntu ?: "",
                                label.nid ?: "",
                                label.class_id,
                                label.tag_id,
                                this@BookStoreRecommendHotLabelView
                        )
                        // The highlight moves at once, before showBookList reports whether the
                        // books for this label arrived.
                        labelAdapter.setSelectedPosition(position)
                    }
                }
            }
            recyclerView.adapter = labelAdapter
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val layoutPosition: Int = parent.getChildLayoutPosition(view)
                    // The first item gets 10dp on the left and the last gets 10dp on the right;
                    // every neighbouring pair ends up 10dp apart (5dp + 5dp). A single item
                    // matches branch 0, so it gets only 5dp on its right.
                    when (layoutPosition) {
                        0 -> {
                            outRect.left = DensityUtils.dp2px(10f)
                            outRect.right = DensityUtils.dp2px(5f)
                        }
                        labelAdapter.itemCount - 1 -> {
                            outRect.left = DensityUtils.dp2px(5f)
                            outRect.right = DensityUtils.dp2px(10f)
                        }
                        else -> {
                            outRect.left = DensityUtils.dp2px(5f)
                            outRect.right = DensityUtils.dp2px(5f)
                        }
                    }
                }
            })
        }
        findViewById<RecyclerView>(R.id.rvBooks)?.let { recyclerView ->
            recyclerView.layoutManager = GridLayoutManager(context, 4)
            bookAdapter.setOnItemClickListener { _, _, position ->
                if (Utils.isFastClick(500L)) {
                    return@setOnItemClickListener
                }
                bookAdapter.data[position]?.let { book ->
                    book.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                    ActivityLauncher.startBookDetail(recyclerView.context, BookDetailEntrance(
                            book.bookId, book.bookTitle ?: "", book.ntuModel
                    ))
                }
            }
            recyclerView.adapter = bookAdapter
            recyclerView.addItemDecoration(BookItemDecoration())
        }
        // Clicks on tv_more are throttled before the page is opened
        publishSubject.throttleFirst(500, TimeUnit.MILLISECONDS)
                .flatMap(LabelIdMapper)
                .compose(RxUtils.bindUntilDestroyView(context))
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onNext {
                        ActivityLauncher.startSearchCategory(getContext(), gender = it)
                    }
                }
        findViewById<TextView>(R.id.tv_more)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                publishSubject.onNext("")
            }
        })
    }

    fun bind(helper: BaseViewHolder, bean: BookCityEntity, position: Int) {
        adapterPosition = helper.adapterPosition
        currentBean = bean

        // A null labels list keeps the list from the previous bind, so the first bind needs labels
        // for labelList to be set.
        bean.labels?.let { labelList = it }
        // When a recycled holder already has labels, scrolling and selection reset to the first
        // label before the new data is set.
        if (labelAdapter.itemCount > 0) {
            findViewById<HorizontalEdgeFadingRecyclerView>(R.id.rvHotLabels).scrollToPosition(0)
            labelAdapter.setSelectedPosition(0)
        }
        labelAdapter.setNewData(labelList)

        bean.books?.let {
            // Only the first eight books are kept, which is two full rows of four; 12 books would
            // show 8. A null list keeps the previous books.
            bookList = it.take(8)
        }
        bookAdapter.setNewData(bookList)
        bean.title?.let {
            findViewById<TextView>(R.id.tv_title_hot).text = it
        }

        // tv_more is made visible only for a non-blank subtitle. Nothing here hides it again, so a
        // blank subtitle keeps the visibility from an earlier bind.
        if (bean.subtitle?.isNotBlank() == true) {
            findViewById<TextView>(R.id.tv_more).visibility = VISIBLE
            findViewById<TextView>(R.id.tv_more).text = bean.subtitle

        }
    }

    override fun onExposed(indices: MutableList<Int>?) {
        indices?.forEach { index ->
            if (index < bookList.size) {
                val book = bookList[index]
                ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            }
        }
    }

    override fun showBookList(books: List<Book>?, selectedIndex: Int) {
        // On a null or empty result the grid keeps its previous books, and the stored index lets
        // the same label be retried.
        if (books == null || books.isEmpty()) {
            selectedLabelIndex = selectedIndex
            ToastUtils.showToast("标签数据请求失败，请稍后重试！")
        } else {
            bookList = books.take(8)
            bookAdapter.setNewData(bookList)
            // Clearing the index makes another tap on the now-selected label do nothing.
            selectedLabelIndex = -1
        }
    }

    class BookItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Every book cell gets 10dp below it, which spaces the rows.
            outRect.bottom = DensityUtils.dp2px(10f)
        }
    }

    /**
     * Ignores the incoming string and emits one value, the gender from UserInfoManager, for
     * startSearchCategory.
     */
    object LabelIdMapper : Function<String, ObservableSource<out Int>> {
        override fun apply(it: String): ObservableSource<out Int> {
            return Observable.just(UserInfoManager.getGender())
        }
    }

}
