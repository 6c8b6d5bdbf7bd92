/*
 * Shows one type of coupon as a paged list that loads more as the user scrolls, with pages fetched
 * through CouponDelegate by offset and pageSize. initData, onPageResumed and the adapter's
 * load-more callback all go through queryCoupons. queryCoupons treats offset 0 as the first page,
 * which replaces the list or shows the empty or error view, and any later offset as a page to
 * append. offset grows by the size of each non-empty response. For the "available" type, a confirm
 * button passes the adapter's selected coupon, or null, to the listener given to newInstance.
 */
package com.daltedex.literaturemodule.coin

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.adapter.CouponItemAdapter
import com.daltedex.literaturemodule.coin.bean.CouponRecord
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.LoadMoreFooterView
import kotlinx.android.synthetic.main.fragment_coupon_list_tab.*

class CouponListFragment : BaseMvpFragment<MvpBinder>(), MvpContract, PageListener {

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_coupon_list_tab
    }

    private var source = 0  // 用来统计用户从哪里进入到优惠券
    private var couponSelectedListener: ((CouponRecord?) -> Unit)? = null
    // Count of coupons received so far; it is the request offset, and 0 marks the next response as
    // a first page.
    private var offset = 0
    private var pageSize = 20
    private var couponType = "available"

    // Lazy, so couponType and source are read only after newInstance has set them; load-more also
    // calls queryCoupons.
    private val adapter by lazy {
        CouponItemAdapter(couponType, source).apply {
            setLoadMoreView(LoadMoreFooterView())
            setEnableLoadMore(true)
            setPreLoadNumber(2)
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
                queryCoupons()
            }, rv_coupons)
        }
    }

    private fun queryCoupons() {
        CouponDelegate.queryCoupons(couponType, offset, pageSize, { coupons ->
            error_view?.visibility = View.GONE
            // With pageSize 20: a first page of 20 replaces the data, keeps load-more open and
            // sets offset to 20. A next page of 7 is appended, ends load-more and sets offset to
            // 27. An empty page after that only ends load-more.
            if (coupons.isNullOrEmpty()) {
                if (offset > 0) {
                    adapter.loadMoreEnd(true)
                } else {
                    showEmptyView()
                }
            } else {
                if (offset > 0) {
                    adapter.addData(coupons)
                    if (coupons.size < pageSize) {
                        adapter.loadMoreEnd(true)
                    } else {
                        adapter.loadMoreComplete()
                    }
                } else {
                    updateCoupons(coupons)
                    if (coupons.size < pageSize) {
                        adapter.loadMoreEnd(true)
                    }
                }
                offset += coupons.size
            }
        }, {
            // A first-page failure shows the error page; a later failure only marks the footer as
            // failed, so the loaded items stay.
            if (offset == 0) {
                showErrorView()
            } else {
                adapter.loadMoreFail()
            }
        })
    }

    private fun showEmptyView() {
        empty_view?.visibility = View.VISIBLE
        rv_coupons?.visibility = View.GONE
        tv_confirm?.visibility = View.GONE
        fl_shadow?.visibility = View.GONE
        // checkCouponState is called only when the "available" list comes back empty.
        if (couponType == "available") {
            CouponDelegate.checkCouponState()
        }
    }

    private fun showErrorView() {
        error_view?.visibility = View.VISIBLE
        // This fragment is passed to ErrorFragment as its PageListener, so onPageResumed can start
        // the query again.
        showChildFragment(ErrorFragment.FACTORY.create(this))
    }

    private fun updateCoupons(coupons: List<CouponRecord>) {
        if (couponType == "available") {
            tv_confirm?.visibility = View.VISIBLE
            fl_shadow?.visibility = View.VISIBLE
            // Preselects the coupon whose id matches CouponDelegate's stored selection; null if
            // none matches.
            adapter.selectedCoupon = coupons.find { it.couponId == CouponDelegate.getSelectedCouponId() }
        } else {
            tv_confirm?.visibility = View.GONE
            fl_shadow?.visibility = View.GONE
        }
        adapter.setNewData(coupons)
    }

    override fun onPageResumed() {
        error_view?.visibility = View.GONE
        queryCoupons()
    }

    override fun initData() {
        queryCoupons()
    }

    override fun initViews() {
        rv_coupons?.adapter = adapter
        rv_coupons?.layoutManager = LinearLayoutManager(requireContext())
        tv_confirm?.setOnClickListener {
            // coupon_status is 1 when a coupon is selected and 2 when none is; coupon_number is
            // its maxDiscount, or 0.
            EventReporter.reportPath("coupon_pop_click", mapOf("source" to source,
                    "type" to couponType,
                    "action" to 3,
                    "coupon_status" to if (adapter.selectedCoupon == null) 2 else 1,
                    "coupon_number" to (adapter.selectedCoupon?.maxDiscount ?: 0)))
            couponSelectedListener?.invoke(adapter.selectedCoupon)
        }
    }

    companion object {

        /**
         * tag becomes couponType. The values are set on the instance before the adapter is
         * created, which keeps them in step with it.
         */
        fun newInstance(tag: String, source: Int, listener: ((CouponRecord?) -> Unit)?): CouponListFragment {
            return CouponListFragment().apply {
                couponType = tag
                this.source = source
                couponSelectedListener = listener
            }
        }
    }

    private fun showChildFragment(fragment: Fragment?) {
        // A null fragment is ignored; otherwise it replaces the content of the error_view
        // container.
        fragment ?: return
        FragmentUtils.replaceFragment(childFragmentManager, R.id.error_view, fragment)
    }
}
