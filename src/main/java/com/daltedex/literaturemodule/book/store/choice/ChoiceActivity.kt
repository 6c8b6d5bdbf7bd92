/*
 * Shows a list of hand-picked book lists: at start it shows the loading state and asks the
 * presenter for data, and the presenter answers through showChoice, showEmpty or showToast.
 * showChoice wraps each HandpickInfoBean as a Choice DataWrapper, hands the list to ChoiceAdapter
 * and swaps the container for the RecyclerView. showEmpty fills the container with an
 * ErrorFragment that is given this activity as its PageListener, so onPageResumed runs initViews
 * again to repeat the request. All view fields are nullable and reached through safe calls, so any
 * call made before initData has found the views does nothing.
 */
package com.daltedex.literaturemodule.book.store.choice

import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.contract.IChoicePresenter
import com.daltedex.literaturemodule.book.store.contract.ChoiceView
import com.daltedex.literaturemodule.book.store.presenter.ChoicePresenter
import com.daltedex.literaturemodule.data.net.module.choice.ChoiceBean
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class ChoiceActivity : BaseMvpFragmentActivity<IChoicePresenter>(), ChoiceView, PageListener {
    private var recyclerView: RecyclerView? = null
    private var container: FrameLayout? = null
    private var adapter: ChoiceAdapter? = null
    private var titleBar: TitleBar? = null
    override fun getPresenterClass(): Class<out IChoicePresenter> {
        return ChoicePresenter::class.java
    }

    override fun showToast(errMes: String) {
        ToastUtils.showToast(errMes)
    }

    override fun showEmpty() {
        // Results that arrive after the activity has started finishing are dropped, so no fragment
        // is swapped into a closing screen.
        if (isFinishing) return
        container?. visibility = View.VISIBLE
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.container, ErrorFragment.FACTORY.newInstance(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_choice
    }

    override fun initViews() {
        // This runs on the first load and again from onPageResumed, so each retry shows the
        // container and the loading state and requests again.
        container?.visibility = View.VISIBLE
        showLoading()
        this.presenter?.requestChoice()
    }

    override fun initData() {
        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.run {
            setTitle("精选书单")
            setLeftImageVisible(true)
            setUpLeftImage(object : TitleBar.LeftImageListener {
                override fun onClick(): Boolean {
                    // The back arrow in the title bar closes this screen.
                    this@ChoiceActivity.finish()
                    return false
                }
            })
        }
        recyclerView = findViewById(R.id.recycler)
        container = findViewById(R.id.container)
        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        adapter = ChoiceAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onPageResumed() {
        initViews()
    }


    override fun showChoice(choice: ChoiceBean) {
        if (isFinishing) return
        // A null handpickInfo returns before any view changes. An empty list still reaches setData
        // and gives zero rows.
        var handpickInfo = choice.handpickInfo ?: return
        val datas = ArrayList<DataWrapper>().also {
            handpickInfo.forEach { bean ->
                it.add(DataWrapper(bean, DataWrapperKind.Choice))
            }
        }
        recyclerView?.visibility = View.VISIBLE
        // Hides the container so whatever fragment it holds no longer shows over the list.
        container?.visibility = View.GONE
        adapter?.setData(datas)
        dismissLoading()
    }
}
