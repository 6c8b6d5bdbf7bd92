package com.daltedex.library.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.mvp.view.MvpFragment
import com.daltedex.library.utils.ToastUtils

/**
 * The screens' fragment base: inflates [getLayoutId], then calls [initView], [initViews] and
 * [initData] once the view exists; [onPageResumed] follows every resume of a visible page.
 */
abstract class BaseMvpFragment<P : MvpLifecycle> : MvpFragment<P>() {

    protected var rootView: View? = null

    open fun getLayoutId(): Int = getLayoutRes()

    open fun getLayoutRes(): Int = 0

    open fun initView() {}

    open fun initViews() {}

    open fun initData() {}

    open fun onPageResumed() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        rootView = if (layoutId != 0) inflater.inflate(layoutId, container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && userVisibleHint) onPageResumed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
    }

    override fun showToast(errMes: String) {
        ToastUtils.showToast(context, errMes)
    }
}
