/*
 * Screen that loads one book list by id through a presenter and shows it in a BookListFragment,
 * with a top bar that fades in as content scrolls. initData reads an optional BookListEntrance
 * from the "entrance" extra, overriding the defaults, and reports an analytics path. initViews
 * then asks the presenter, which answers through showBookList, showEmpty or showNetworkError.
 * onProgressChanged takes a scroll progress, sets the bar's alpha, and swaps status bar mode, back
 * icon and title visibility at the 0.75 threshold.
 */
package com.daltedex.literaturemodule.book.store.booklist

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.contract.IBookListPresenter
import com.daltedex.literaturemodule.book.store.contract.BookListView
import com.daltedex.literaturemodule.book.store.presenter.BookListPresenter
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class BookListActivity : BaseMvpFragmentActivity<IBookListPresenter>(), BookListView,
    OnProgressListener, PageListener {

    /**
     * Starts at 1 until initData copies the entrance's id; it is used for the request, analytics
     * and the fragment.
     */
    private var bookListId = 1

    private var position: Int = 0
    private var topView: View? = null
    private var backView: ImageView? = null
    private var titleView: TextView? = null

    private var entrance: BookListEntrance? = null

    /**
     * Tracks which header style is showing, so the mode switch runs once per crossing of 0.75
     * rather than on every progress call.
     */
    private var titleShown = false

    /**
     * Recomputed after every progress call; once a call reaches alpha 255, the next call leaves
     * the header untouched before this resets.
     */
    private var translucent = true

    /**
     * crs and nid come from the entrance and are stamped onto every book's ntuModel in
     * showBookList.
     */
    private var crs = 0

    private var nid = ""

    override fun getPresenterClass(): Class<out IBookListPresenter> = BookListPresenter::class.java

    override fun showEmpty() {
        // onPageResumed, from PageListener, shows loading and requests the list again.
        showFragment(ErrorFragment.FACTORY.create(this))
    }

    /**
     * Replaces whatever is in act_book_list_container, so the error page and the list fragment
     * take turns there.
     */
    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(
            supportFragmentManager,
            R.id.act_book_list_container,
            fragment
        )
    }


    override fun getLayoutResId(): Int = R.layout.act_book_list

    /**
     * The status bar is driven by hand here and in onProgressChanged.
     */
    override fun shouldApplyStatusBar(): Boolean = false

    /**
     * With position at 0 this gives, for example, BookListActivity_0.
     */
    override fun getLogTag(): String = "${javaClass.simpleName}_$position"

    override fun initViews() {
        presenter?.requestBookList(bookListId.toString())
    }

    override fun initData() {
        StatusBarUtil.setStatusBarColor(this, 0, null)
        val topView = findViewById<View>(R.id.act_book_list_top)
        this.topView = topView
        // mutate() keeps the alpha change off other users of the same drawable; the bar starts
        // fully transparent.
        topView?.background?.mutate()?.alpha = 0
        val backView: ImageView = findViewById(R.id.act_book_list_back)
        this.backView = backView
        // onViewClick finishes for any view, and the back button is the only one given this
        // listener here.
        backView.setOnClickListener(this)
        titleView = findViewById(R.id.act_book_list_title)

        // A missing extra or one of another type yields null, leaving id 1, empty nid and crs 0.
        entrance = intent.getSerializableExtra("entrance") as? BookListEntrance
        entrance?.run {
            this@BookListActivity.bookListId = this.bookListId
            this@BookListActivity.nid = this.nid
            crs = this.isCrs
        }

        val map = mutableMapOf<String, Any>()
        map["bookListId"] = bookListId
        // Without an entrance, "from" is reported as an empty string.
        map["from"] = this.entrance?.from ?: ""
        map["showBookList"] = 1
        EventReporter.reportPath("path_book_list", map)
    }

    override fun onResume() {
        super.onResume()
        // Reports on each resume, e.g. show_book_list_1 for the default id.
        EventReporter.reportValue("path_store", "key_store", "show_book_list_$bookListId")
    }

    override fun onViewClick(v: View) {
        finish()
    }

    override fun setTopSpaceWithCutout(view: View?) {

    }


    override fun showBookList(books: BookListBean) {
        books.bookListAllBookInfo?.forEach {
            it.ntuModel.apply {
                this.crs = this@BookListActivity.crs
                this.nid = this@BookListActivity.nid
            }
        }

        // titleView is set in initData, which must run before the first result arrives.
        titleView!!.text = books.bookListName
        // The fragment is built only on the first result; later calls show the same instance
        // again.
        if (fragment == null) {
            fragment = BookListFragment.newInstance(books, this, bookListId)
        }
        showFragment(fragment!!)
        dismissLoading()
    }

    private var fragment: BookListFragment? = null

    override fun showToast(errMes: String) {
        ToastUtils.show(errMes)
    }

    override fun showNetworkError() {
        // A network error only shows the loading state here; there is no error page.
        showLoading()
    }

    override fun onPageResumed() {
        showLoading()
        initViews()
    }

    /**
     * Example: progress 0.5 gives alpha 127, and 1.2 gives 306, clamped to 255; negative values
     * are not clamped.
     */
    override fun onProgressChanged(progress: Float) {
        var alpha = (255 * progress).toInt()
        if (alpha > 255) {
            alpha = 255
        }

        if (translucent) {
            topView?.background?.mutate()?.alpha = alpha
            // The 0.75 threshold corresponds to alpha 191, which is where the dark header style
            // switches to the light one.
            if (progress < 0.75) {
                if (titleShown) {
                    QMUIStatusBarHelper.setStatusBarDarkMode(this)
                    titleShown = false
                    backView?.setImageResource(R.drawable.ic_book_list_back)
                    titleView?.visibility = View.GONE
                }
            } else {
                if (!titleShown) {
                    QMUIStatusBarHelper.setStatusBarLightMode(this)
                    titleShown = true
                    backView?.setImageResource(R.drawable.novel_back)
                    titleView?.visibility = View.VISIBLE
                    titleView?.setTextColor(Color.parseColor("#313131"))
                }
            }
        }

        translucent = alpha != 255
    }
}
