package com.daltedex.library.mvp.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.mvp.view.MvpAppCompatActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils

/**
 * The screens' AppCompat activity base: reads the extras, sets [getLayoutId] as content, styles the
 * status bar, then calls [initTitleBar], [initView] and [initData]. The presenter comes from
 * [getPresenterClass], or from [registerPresenter] for screens that name it there.
 */
abstract class BaseMvpAppCompatActivity<P : MvpLifecycle> : MvpAppCompatActivity<P>() {

    open fun getLayoutId(): Int = getLayoutResId()

    /** The name some screens give the layout id. */
    open fun getLayoutResId(): Int = 0

    /** The screen's title bar, for screens that name it; the base itself needs nothing from it. */
    open fun getTitleBarView(): View? = null

    open fun registerPresenter(): Class<out P>? = null

    override fun getPresenterClass(): Class<out P> =
        registerPresenter() ?: throw IllegalStateException("${javaClass.name} names no presenter")

    open fun readExtras(bundle: Bundle?) {}

    open fun initTitleBar() {}

    open fun initView() {}

    open fun initData() {}

    /** Runs after [initData], for screens that fill their views in a step of their own. */
    open fun bindData() {}

    /** The status bar colour; by default white. */
    open fun initStatusBar() = setStatusBarColor()

    /** Dark status bar icons (true, the default) or light ones. */
    open fun isStatusBarLight(): Boolean = true

    open fun setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(this, Color.WHITE, 0)
    }

    open fun updateStatusBar() {
        initStatusBar()
        if (isStatusBarLight()) StatusBarUtil.setLightMode(this) else StatusBarUtil.setDarkMode(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        readExtras(intent?.extras)
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        if (layoutId != 0) setContentView(layoutId)
        updateStatusBar()
        initTitleBar()
        initView()
        initData()
        bindData()
    }

    override fun showLoading() {}

    override fun dismissLoading() {}

    override fun showToast(errMes: String) {
        ToastUtils.showToast(this, errMes)
    }
}
