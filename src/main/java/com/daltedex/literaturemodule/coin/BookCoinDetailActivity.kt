/*
 * Shows the coin balance and a paged list of coin ledger records. initViews writes the balance,
 * sets up the list and requests page 0. initData sets up the title bar and the refresh layout,
 * whose load-more listener advances page and requests the next one. loadData sends a request built
 * from the page number and passes the records, or null on error, to showCoinDetails. That method
 * either replaces the list (first page) or appends to it (later pages). Each request's
 * subscription is held in a container that is created on first use and disposed in onDestroy.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.view.TitleBar
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.bean.BookCoinDetail
import com.daltedex.literaturemodule.coin.bean.BookCoinDetailResult
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.coin.view.BookCoinRefreshFooter
import com.daltedex.literaturemodule.coin.view.ItemDividerDecoration
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.component.b_2
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable

/**
 * loadData fetches through this activity's own model field, not through the presenter class
 * returned below.
 */
class BookCoinDetailActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract {
    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_book_coin_detail
    }
    /**
     * Zero-based page number that only the load-more listener increments; it is never reset, so
     * only the first request ever has isFirst true.
     */
    private var page = 0
    private val pageSize = 20
    private var adapter: BookCoinDetailAdapter? = null

    override fun initViews() {
        // The balance is read once during setup and is not updated when ledger pages arrive.
        findViewById<DDinProSemiBoldTextView>(R.id.tv_book_coin).text = BookCoinDelegate.getBalance().toString()
        adapter = BookCoinDetailAdapter(this)
        findViewById<RecyclerView>(R.id.rcv_coin_detail).layoutManager = LinearLayoutManager(this)
        val divider = ItemDividerDecoration(ScreenUtils.dpToPx(0.5f), Color.parseColor("#F0F0F0"))
        findViewById<RecyclerView>(R.id.rcv_coin_detail).addItemDecoration(divider)
        findViewById<RecyclerView>(R.id.rcv_coin_detail).adapter = adapter
        // page is still 0 here, so this response takes the replace branch in showCoinDetails.
        loadData(page)
    }

    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<TitleBar>(R.id.title_bar).setTitle(getString(R.string.joy_coin_013))
        findViewById<TitleBar>(R.id.title_bar).setLeftImageVisible(true)
        findViewById<TitleBar>(R.id.title_bar).setUpLeftImage(object : TitleBar.OnLeftImageClickListener { override fun onLeftImageClick(): Boolean {
            finishAfterTransition()
            return false }
        })
        findViewById<SmartRefreshLayout>(R.id.sr_coin_detail).g(false)
        findViewById<SmartRefreshLayout>(R.id.sr_coin_detail).a(false)
        findViewById<SmartRefreshLayout>(R.id.sr_coin_detail).f(false)
        // page is incremented before the request is built, so the first load-more asks for page 1,
        // which is offset 20 with limit 20.
        findViewById<SmartRefreshLayout>(R.id.sr_coin_detail).a(b_2 {
            page += 1
            loadData(page)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels requests still in flight so their callbacks do not reach views after
        // destruction; the safe call covers the case where loadData never ran.
        disposables?.dispose()
    }

    /**
     * Created lazily by the first loadData call and reused by every later request.
     */
    private var disposables: CompositeDisposable? = null
    private val model = BookCoinRepository()
    /**
     * isFirst chooses between replacing the list and appending to it; a failed request arrives
     * with null details and so follows the same path as an empty page.
     */
    private fun showCoinDetails(isFirst: Boolean, isSuccess: Boolean, details: java.util.ArrayList<BookCoinDetail>?) {
        dismissLoading()
        if (isFirst) {
            // An empty or failed first page shows the empty-state layout instead of the list.
            if (details == null || details.isEmpty()) {
                findViewById<ConstraintLayout>(R.id.cl_data_empty).visibility = View.VISIBLE
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.f(false)
            } else {
                findViewById<ConstraintLayout>(R.id.cl_data_empty).visibility = View.GONE
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.f(true)
                // setDetails replaces the whole data set, so a full notifyDataSetChanged is used
                // rather than a ranged update.
                adapter?.setDetails(details)
                adapter?.notifyDataSetChanged()
            }
        } else {
            if (details != null && !details.isEmpty()) {
                findViewById<BookCoinRefreshFooter>(R.id.sr_footer)?.setVisibility(View.VISIBLE)
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.d(5)
                findViewById<BookCoinRefreshFooter>(R.id.sr_footer)?.b(0)
                // Later pages are appended after the records already shown.
                adapter?.addDetails(details)
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.a(250)
            } else {
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.d(250)
                findViewById<BookCoinRefreshFooter>(R.id.sr_footer)?.b(500)
                findViewById<SmartRefreshLayout>(R.id.sr_coin_detail)?.h(true)
                // An empty or failed later page leaves the list unchanged and shows a toast.
                ToastUtils.showToast(ResUtils.getString(R.string.joy_refresh_007))
            }
        }

    }

    /**
     * Shows the loading indicator, which showCoinDetails dismisses on both the success and error
     * paths.
     */
    private fun loadData(page: Int) {
        showLoading()
        var dis: Disposable? = null
        // Each page is the next pageSize records of the ledger: page 0 starts at 0, page 1 at 20.
        val jlPurchaseCoinRequest = JLPurchaseCoinRequest(offset = pageSize * page, limit = pageSize)
        // each finished request drops its own subscription from the container
        dis = model.getCoinDetails(jlPurchaseCoinRequest).compose(
                LifecycleTransformers.ioMainTransformer()
        ).subscribe({ t: JLHttpBaseResBean<BookCoinDetailResult>? ->
            val isFirst = page == 0
            // records is null when the response or its data is null, and showCoinDetails treats
            // that like an empty page.
            val details = t?.data?.records
            showCoinDetails(isFirst, true, details)
            dis?.let { disposables?.delete(it) }
        }, { tr: Throwable ->
            val is_first = page == 0
            showCoinDetails(is_first, false, null)
            dis?.let { disposables?.delete(it) }
        })
        // The container is created here rather than at declaration, so onDestroy must tolerate
        // null.
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
        dis?.let { disposables?.add(it) }
    }
}
