/*
 * Shows one category screen: a horizontal strip of tags and a vertical list of books for the
 * selected tag. initViews wires both lists and registers for shelf events, and initData selects
 * the first tag. Each selection is guarded, highlighted, scrolled into view and reported, then
 * fetched; the response gets each book's shelf flag from BookRepository and an ntu model attached
 * before it becomes the list, an empty page or an error page. The loading flag, set by showLoading
 * and cleared by dismissLoading, blocks new selections while a request runs.
 */
package com.daltedex.literaturemodule.book.category

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.adapter.BookCategoryResultAdapter
import com.daltedex.literaturemodule.book.category.adapter.BookCategoryTagAdapter
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.store.flow.net.StoreFlowApi
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.EmptyFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.utils.CenterSmoothScroller
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.frag_book_category.*

class BookCategoryFragment : BaseMvpFragment<MvpBinder>(), MvpContract, IBookShelfListener,
	PageListener {

	private val categoryLayoutManager by lazy {
		LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
	}

	private val categoryScroller by lazy { CenterSmoothScroller(requireContext()) }

	// Lazy, so categoryName is read on first use; newInstance must have set it by then.
	private val resultAdapter by lazy { BookCategoryResultAdapter(categoryName) }

	// True only after a non-empty list was shown; onResume checks it before forwarding to
	// bookLayoutManager.
	private var hasData = false

	private var bookLayoutManager: NtuLinearlayoutManager? = null

	private var tagAdapter: BookCategoryTagAdapter? = null

	private var categoryName = ""
	private var tagList = arrayListOf<String>()
	private var source = ""
	private var selectedTag = ""
	// Starts at -1 so the first selectTag(0) passes the same-index check.
	private var selectedIndex = -1
	private var hideTags = false

	companion object {
		fun newInstance(
			list: ArrayList<String>,
			source: String,
			hideTags: Boolean
		): BookCategoryFragment {
			return BookCategoryFragment().apply {
				// The list must be non-empty, and its first entry is both the screen title and the
				// first tag.
				categoryName = list[0]
				tagList = list
				this.source = source
				this.hideTags = hideTags
			}
		}
	}

	override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

	override fun getLayoutRes(): Int {
		return R.layout.frag_book_category
	}

	override fun initData() {
		// Index 0 is the category name itself, so the screen opens on the whole category.
		selectTag(0)
	}

	override fun initViews() {
		tvTitle.text = categoryName
		ivBack.setOnClickListener {
			activity?.finish()
		}

		tagAdapter = BookCategoryTagAdapter(tagList).apply {
			setOnItemClickListener { _, _, position ->
				selectTag(position)
			}
		}
		rvCategory.layoutManager = categoryLayoutManager
		rvCategory.itemAnimator = null
		rvCategory.adapter = tagAdapter

		if (hideTags) {
			rvCategory.visibility = View.GONE
		}

		bookLayoutManager = NtuLinearlayoutManager(context, rvBook)
		rvBook.layoutManager = bookLayoutManager
		rvBook.itemAnimator = null
		rvBook.adapter = resultAdapter

		BookShelfManager.addListener(this, this)

		EventReporter.reportPath(
			"tag_detail_show",
			mapOf("source" to source, "tag" to categoryName)
		)
	}

	override fun onBookAdded(bookId: Long, shelfId: Long) {
		var updatePos = -1
		// Every book with a matching id is marked shelfed; updatePos ends as the last such index.
		resultAdapter.data.forEachIndexed { index, book ->
			if (bookId == book.bookId) {
				book.shelfed = true
				updatePos = index
			}
		}
		if (updatePos >= 0) {
			resultAdapter.notifyItemChanged(updatePos)
			// The toast is shown only while the fragment is resumed, though the row is updated
			// either way.
			if (isResumed) {
				CustomToastUtils.showIconToast(
					context,
					getString(R.string.joy_store_009),
					R.drawable.ic_added_to_lib
				)
			}
		}
	}

	private fun selectTag(position: Int) {

		// Re-tapping the current tag does nothing, so its list is not reloaded.
		if (position == selectedIndex) return

		// Taps on the tag strip within 500 ms of the previous one are ignored.
		if (DoubleClickChecker.isDoubleClick(500, rvCategory)) return

		// While a request is in flight, tap handling stops here, so at most one fetch started here
		// runs at a time.
		if (isLoading()) return


		val targetTag = tagList.getOrNull(position) ?: return
		tagAdapter?.selectedTag = targetTag
		// Redraws the previously selected row and the new one; on the first call the old index is
		// -1.
		tagAdapter?.notifyItemChanged(selectedIndex)
		tagAdapter?.notifyItemChanged(position)
		selectedTag = targetTag
		selectedIndex = position

		// The scroller is reused, so its target is reset before each scroll.
		categoryScroller.targetPosition = position
		categoryLayoutManager.startSmoothScroll(categoryScroller)
		EventReporter.reportPath(
			"tag_detail_tag_click",
			mapOf(
				"source" to source,
				"tag" to categoryName,
				"tag2" to targetTag
			)
		)

		fetchCategoryBooks(targetTag)
	}

	private fun fetchCategoryBooks(tag: String) {
		// Clearing hasData and the list first means a failed or empty reload never leaves old
		// books visible.
		hasData = false

		resultAdapter.setNewData(null)
		errorContainer.visibility = View.GONE
		showLoading()

		StoreFlowApi.fetchBookCategory(tag)
			.map {
				val all = it.data?.books
				if (all != null) {
					// sync shelf state with the local repository
					for (bookItem in all) {
						val newBook = BookRepository.getInstance().getBookById(bookItem.bookId)
						// Books missing from the local repository count as not shelfed.
						bookItem.shelfed = newBook?.shelfed ?: false
					}

				}

				// A missing ntu value becomes an empty query.
				bindNtuModels(it.data?.books, it.data?.ntu ?: "")
				it.data?.books
			}
			.compose(RxUtils.bindUntilDestroy(this))
			.compose(RxUtils.schedulerIO2Main())
			.subscribeNet {
				onSuccess {
					showBookList(it)
				}
				onFailed {
					showErrorPage()
				}
			}
	}

	private fun showBookList(list: List<Book>?) {
		dismissLoading()
		// Null and empty results both show the empty page, and hasData stays false.
		if (list.isNullOrEmpty()) {
			errorContainer.visibility = View.VISIBLE
			FragmentUtils.replaceFragment(
				childFragmentManager,
				R.id.errorContainer,
				EmptyFragment.newInstance(
					R.drawable.book_coin_detail_empty,
					getString(R.string.joy_store_016)
				)
			)
			return
		}

		hasData = true
		resultAdapter.setNewData(list)

	}

	// A request is in flight from showLoading until dismissLoading.
	private var loading = false

	private fun isLoading() = loading

	override fun showLoading() {
		loading = true
		super.showLoading()
	}

	override fun dismissLoading() {
		loading = false
		super.dismissLoading()
	}

	private fun showErrorPage() {
		dismissLoading()
		errorContainer.visibility = View.VISIBLE
		// The error page gets this fragment as its PageListener, and onPageResumed reloads the
		// selected tag.
		FragmentUtils.replaceFragment(
			childFragmentManager,
			R.id.errorContainer,
			ErrorFragment.FACTORY.newInstance(this)
		)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Pairs with addListener in initViews.
		BookShelfManager.removeListener(this)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()
		if (hasData)
			bookLayoutManager?.onResume()
	}

	override fun onPageResumed() {
		fetchCategoryBooks(selectedTag)
	}

	private fun bindNtuModels(list: List<Book>?, query: String) {
		var index = 0
		val builder = NtuModelBuilder.newRequest()
		builder.withQuery(query)
		// With three books the range passed is 1 to 4.
		builder.addPageRange(1, (list?.size ?: 0) + 1)
		val modelMap = builder.buildModels()
		// positions in the model map start at 1
		list?.forEach {
			// Pre-increment makes the first book look up key 1; a missing key gets an empty model,
			// and the book's crs is then copied onto whichever model it got.
			it.ntuModel = modelMap[++index] ?: NtuModelBuilder.createEmpty()
			it.ntuModel.crs = it.crs
		}
	}
}
