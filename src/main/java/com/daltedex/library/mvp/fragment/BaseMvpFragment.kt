package com.daltedex.library.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.mvp.view.MvpFragment
import com.daltedex.library.utils.ToastUtils

/**
 * The screens' fragment base: inflates [getLayoutId], then calls [initView], [initViews], [initEvents],
 * [initNetworkListener] and [initData] once the view exists; [onPageResumed] follows every resume of a visible page.
 * [initArguments] runs in onCreate; [onVisibilityChanged] reports each change of the page being shown
 * (resumed, not hidden, visible hint) or not.
 */
abstract class BaseMvpFragment<P : MvpLifecycle> : MvpFragment<P>(), View.OnClickListener {

    protected var rootView: View? = null

    /** The presenter under the other names screens give it; [getPresenterClass] takes the first one named. */
    open fun registerPresenter(): Class<out P>? = null

    open fun presenterClass(): Class<out P>? = null

    open fun getModelClass(): Class<out P>? = null

    override fun getPresenterClass(): Class<out P> = registerPresenter() ?: presenterClass() ?: getModelClass()
        ?: throw IllegalStateException("${javaClass.name} names no presenter")

    open fun getLayoutId(): Int = getLayoutRes()

    open fun getLayoutRes(): Int = 0

    open fun initView() {}

    open fun initViews() {}

    open fun initData() {}

    /** Pages that read the saved state override this one; by default it runs [initData]. */
    open fun initData(savedInstanceState: Bundle?) = initData()

    open fun onPageResumed() {}

    open fun initArguments(savedInstanceState: Bundle?) {}

    open fun initEvents() {}

    /** Runs once the view exists, before [initData], for pages that follow the network state. */
    open fun initNetworkListener() {}

    /** Views that get this fragment as their click listener land here. */
    open fun handleClick(v: View) {}

    override fun onClick(v: View) {
        handleClick(v)
    }

    /** Hook for pages that act once their list settles; nothing in this base calls it. */
    open fun onPageIdle() {}

    private var viewCreated = false
    private var fragmentVisible = false
    private var lastClickTime = 0L

    fun isViewCreated(): Boolean = viewCreated

    fun isFragmentVisible(): Boolean = fragmentVisible

    open fun onVisibilityChanged(visible: Boolean) {
        fragmentVisible = visible
    }

    private fun dispatchVisibility(visible: Boolean) {
        if (visible != fragmentVisible) onVisibilityChanged(visible)
    }

    /** True when called again within 500 ms of the last call that returned false. */
    fun isFastDoubleClick(): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < 500) return true
        lastClickTime = now
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArguments(savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) dispatchVisibility(!hidden && userVisibleHint)
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isResumed) dispatchVisibility(isVisibleToUser && !isHidden)
    }

    override fun onPause() {
        super.onPause()
        dispatchVisibility(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        rootView = if (layoutId != 0) inflater.inflate(layoutId, container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        initView()
        initViews()
        initEvents()
        initNetworkListener()
        initData(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && userVisibleHint) {
            onPageResumed()
            dispatchVisibility(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
        rootView = null
    }

    override fun showToast(errMes: String) {
        ToastUtils.showToast(context, errMes)
    }
}
