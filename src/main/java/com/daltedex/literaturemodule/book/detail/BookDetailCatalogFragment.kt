/*
 * Shows a book's chapter catalog in a dialog pinned to the bottom of the screen. onCreateView
 * inflates the layout, keeps the needed views in fields and builds a CatalogAdapter.
 * onActivityCreated then styles the window, fills the list through showBook and attaches a scroll
 * listener, so showBook relies on those fields already being set. The order button flips isAsc and
 * reverses the adapter in place, while the close button and catalog clicks dismiss the dialog.
 */
package com.daltedex.literaturemodule.book.detail

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.PDialogFragment

import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.adapter.CatalogAdapter
import com.daltedex.literaturemodule.data.db.entity.Book

import kotlinx.android.synthetic.main.frag_book_catalog.*

class BookDetailCatalogFragment : PDialogFragment(), View.OnClickListener, CatalogClickListener {

    // Read from the arguments, so a dialog that the fragment manager rebuilds keeps its book.
    private val book: Book? get() = arguments?.getParcelable("book")
    private var adapter: CatalogAdapter? = null
    // Starts true and is changed only in onClick, once per reverseChapters call, so it and the
    // adapter's order stay paired.
    private var isAsc = true
    private var ivOrder: ImageView? = null
    private var tvOrder: TextView? = null
    private var tvCatalogCount: TextView? = null
    private var rvCatalog: ListView? = null

    // Dereferences tvCatalogCount and adapter with !!, so it needs onCreateView to have run. The
    // count comes from bookChapterNumber, not from the size of chapters, and a null chapter list
    // leaves the adapter unchanged.
    fun showBook(book: Book?) {
        if (book == null) {
            return
        }
        tvCatalogCount!!.text = String.format(getString(R.string.joy_detail_007), book.bookChapterNumber)

        book.chapters?.let {
            adapter!!.setChapters(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialogWindow = dialog?.window
        dialogWindow?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.setBackgroundDrawable(ColorDrawable(0))
            val attr = window.attributes
            attr.dimAmount = 0.2f
            attr.gravity = Gravity.BOTTOM
            // Multiplying before dividing keeps precision: a 1999 px screen gives 13993 / 10 =
            // 1399 px, while dividing first would give 199 * 7 = 1393.
            attr.height = ScreenUtil.getScreenHeight() * 7 / 10
            attr.width = ViewGroup.LayoutParams.MATCH_PARENT
            attr.windowAnimations = R.style.BottomDialogAnimation
            window.setAttributes(attr)
        }

        showBook(book)

        frag_book_catalog_recycler.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // The shadow shows only while the list is moving.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view_shadow.visibility = View.GONE
                } else {
                    view_shadow.visibility = View.VISIBLE
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.frag_book_catalog_order, R.id.tv_order -> {
                // Flips first, so the branches below describe the new order: ascending resets the
                // icon and descending turns it upside down.
                isAsc = !isAsc
                if (isAsc) {
                    ivOrder?.rotation = 0f
                    tvOrder?.text = ResUtils.getString2(R.string.joy_detail_017)
                } else {
                    ivOrder?.rotation = 180f
                    tvOrder?.text = ResUtils.getString2(R.string.joy_detail_018)
                }
                // The list is reversed rather than re-sorted, so the label stays right only while
                // isAsc and the list started in step. Selecting position 0 then shows the new
                // first chapter.
                adapter?.reverseChapters()
                rvCatalog?.setSelection(0)
            }
            else -> {
                // Only the close button reaches this branch. The state-loss variant does not throw
                // if state was already saved.
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_book_catalog, container, false)
        ivOrder = view.findViewById(R.id.frag_book_catalog_order)
        tvOrder = view.findViewById(R.id.tv_order)

        tvCatalogCount = view.findViewById(R.id.frag_book_catalog_chapter_count)
        view.findViewById<View>(R.id.frag_book_catalog_close).setOnClickListener(this)
        ivOrder!!.setOnClickListener(this)
        tvOrder?.setOnClickListener(this)
        rvCatalog = view.findViewById(R.id.frag_book_catalog_recycler)
        adapter = CatalogAdapter()
        adapter?.setBook(book)
        // Adapter clicks close the dialog only when the book has a chapter list; the fragment's
        // own onCatalogClick is not what the adapter calls.
        adapter?.catalogClick = object : CatalogClickListener {
            override fun onCatalogClick(view: View) {
                if (book?.chapters != null) {
                    dismissAllowingStateLoss()
                }
            }
        }
        rvCatalog?.adapter = adapter
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return view
    }


    override fun onCatalogClick(view: View) {
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the book under the key the book getter reads, so the dialog can be rebuilt from
         * its arguments.
         */
        fun create(bean: Book) = BookDetailCatalogFragment().apply {
            arguments = Bundle().apply { putParcelable("book", bean) }
        }
    }

}
