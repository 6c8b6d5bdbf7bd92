/*
 * A base activity that builds each screen in a fixed order in onCreate and reports page-visit
 * timing when the screen resumes and pauses. Before onCreate, the base context is wrapped by
 * LanguageManager. onCreate calls subclass hooks in sequence: onPreInit, then the layout, then
 * onBundleReady, then the init hooks, which a subclass can stop by setting skipInit. onResume
 * stores startTime and reports an "in" event on a background thread. onPause reads startTime and
 * reports the active, out and use-time events through an Rx observable. Clicks on views passed to
 * bindClickListeners reach onViewClick.
 */
package com.daltedex.library.mvp.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.colibrow.daltedex.monitorcompat2.backgroundmonitor.utils.BackgroundExecutor
import com.daltedex.library.R
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.mvp.view.MvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.util.TimeZone

abstract class BaseMvpFragmentActivity<P: MvpLifecycle> : MvpFragmentActivity<P>(),
    View.OnClickListener {

    /***打点需要***/
    private var startTime = 0L

    /**
     * The runtime subclass's simple name. getLogTag returns it by default, and the analytics maps
     * use it as a key.
     */
    private val tag = this::class.java.simpleName

    /**
     * True between onResume and the next onPause.
     */
    private var resumed: Boolean = false

    /** The presenter under the other names screens give it; [getPresenterClass] takes the first one named. */
    open fun registerPresenter(): Class<out P>? = null

    open fun presenterClass(): Class<out P>? = null

    open fun getModelClass(): Class<out P>? = null

    /**
     * Checks registerPresenter first, then presenterClass, then getModelClass. A screen that
     * overrides only presenterClass gets that class. If all three return null, this throws
     * IllegalStateException.
     */
    override fun getPresenterClass(): Class<out P> = registerPresenter() ?: presenterClass() ?: getModelClass()
        ?: throw IllegalStateException("${javaClass.name} names no presenter")

    /**
     * Gates only the reportPcuRdau calls. The reportPath and reportEden calls always run.
     */
    protected open fun isReportEnabled(): Boolean {
        return true
    }

    open fun shouldClearSavedFragments(): Boolean {
        return false
    }

    /**
     * The wrap happens before super so that the activity's resources come from the wrapped
     * context. A null base is passed on as null.
     */
    override fun attachBaseContext(newBase: Context?) {
        val wrapBase =
            if (newBase != null) LanguageManager.wrapContext(newBase) else null
        super.attachBaseContext(wrapBase)
    }

    open fun isImmersiveEnabled(): Boolean {
        return true
    }

    /**
     * True when onCreate received a saved bundle, meaning the activity is being recreated.
     */
    var restored: Boolean = false

    open fun getLogTag(): String = tag

    /**
     * Each view gets this activity as its listener, so its clicks go through onClick to
     * onViewClick.
     */
    protected open fun bindClickListeners(vararg views: View) {
        if(views.isEmpty()) {
            return
        }
        for (view in views) {
            view.setOnClickListener(this)
        }
    }

    @SuppressLint("NewApi")
    fun hideKeyboard() {
        // With no focused view or no window token, this does nothing.
        val view = currentFocus ?: return
        val binder = view.windowToken
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let {
            if(binder != null) {
                it.hideSoftInputFromWindow(binder, 0)
            }
        }
    }

    open fun applyStatusBarStyle() {
        StatusBarUtil.setColor(this, ResUtils.getColor(R.color.white), 0)
    }

    open fun shouldApplyStatusBar(): Boolean = true

    /**
     * A subclass can set this in onPreInit or onBundleReady, since both run before the check in
     * onCreate.
     */
    protected var skipInit = false

    protected fun getTag2() = tag

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before super.onCreate. Removing both fragment-state keys first means the
        // fragment manager restores no saved fragments.
        if(shouldClearSavedFragments() && savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments")
            savedInstanceState.remove("android:fragments")
        }
        super.onCreate(savedInstanceState)
        restored = savedInstanceState != null
        onPreInit()
        // getLayoutResId defaults to getLayoutId, which defaults to 0. A result of 0 skips
        // setContentView, leaving the subclass to set its own content.
        val res = getLayoutResId()
        if (res != 0) {
            setContentView(res)
        }
        if(shouldApplyStatusBar()) {
            applyStatusBarStyle()
        }
        // Looked up by name at runtime. Any exception, such as a missing class or method, is
        // logged and onCreate carries on.
        try {
            val name = "com.daltedex.smartdialer.model.ModelManager"
            Class.forName(name)
                .getMethod("setupEnvironment", Context::class.java)
                .invoke(null, application)
        } catch (e: Exception) {
            Log.e(tag, "Activate", e)
        }
        // This runs after applyStatusBarStyle, so when both are enabled the translucent and
        // light-mode calls come last.
        if (isImmersiveEnabled()) {
            StatusBarUtil.setTranslucent(this, 0, null)
            StatusBarUtil.setLightMode(this)
        }
        onBundleReady(savedInstanceState)
        // Returning here also skips the cutout mode and the top padding, not only the init hooks.
        if (skipInit) {
            return
        }
        initTitleBar()
        initView()
        initRecyclerView()
        initData()
        initViews()
        // On API 28 and above, the window may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }
        // getCutoutView returns null by default, so the padding goes to the first child of the
        // content view.
        setTopSpaceWithCutout(getCutoutView())
    }

    // isResumed() is Activity's own (same meaning): a second one here would override a final framework method.

    open fun getCutoutView(): View? = null

    /** MvpView defaults, as BaseMvpAppCompatActivity has them: screens with a loading view override these. */
    override fun showLoading() {}

    override fun dismissLoading() {}

    override fun showToast(toast: String) {
        com.daltedex.library.utils.ToastUtils.showToast(this, toast)
    }

    /**
     * 获取布局id，如果不为0会自动调用[setContentView]
     */
    protected open fun getLayoutResId(): Int = getLayoutId()

    /** The name some screens give the same layout id (getLayoutResId falls back to it). */
    protected open fun getLayoutId(): Int = 0

    /**
     * 绑定视图使用
     */
    protected open fun initViews() {}

    /**
     * 初始化数据
     */
    protected open fun initData() {}

    /** Hooks of screens that set up their title bar, views and list before [initData] runs. */
    protected open fun initTitleBar() {}

    protected open fun initView() {}

    protected open fun initRecyclerView() {}


    /**
     * If android.R.id.content is missing or is not a ViewGroup, top is null and null is passed to
     * addStatusBarPadding.
     */
    open fun setTopSpaceWithCutout(topView: View?) {
        if(topView == null) {
            val top = window.decorView.findViewById<View?>(android.R.id.content)
                ?.let { it as? ViewGroup }?.getChildAt(0)
            ScreenMatchUtils.addStatusBarPadding(this, top)
        } else {
            ScreenMatchUtils.addStatusBarPadding(this, topView)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The threshold is 500L * 1024 = 512000 bytes. A 600 KB bundle is cleared completely,
        // which also drops the state that super just saved.
        val bundleSize = getBundleSize(outState)
        if (bundleSize > 500L * 1024) {
            outState.clear()
        }
    }

    /**
     * The parcel is recycled in finally even if writeBundle throws. Its Int size is widened to
     * Long.
     */
    private fun getBundleSize(bundle: Bundle): Long {
        val p = Parcel.obtain()
        return try {
            p.writeBundle(bundle)
            p.dataSize()
        } finally {
            p.recycle()
        }.toLong()
    }

    /**
     * 初始化View之前的预初始化，在设置布局前调用
     */
    protected open fun onPreInit() = Unit

    /**
     * Receives the same saved bundle, or null, after the layout and status-bar setup but before
     * skipInit is checked.
     */
    protected open fun onBundleReady(bundle: Bundle?) = Unit

    protected open fun onViewClick(view: View) = Unit

    /**
     * Null views and views whose id is 0 never reach onViewClick.
     */
    override fun onClick(view: View?) {
        view?.let {
            if(it.id != 0) onViewClick(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden only when the activity is finishing. Any exception is printed and
        // not rethrown, so onPause still completes.
        if (isFinishing){
            try {
                hideKeyboard()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        resumed = false
        //界面分析埋点
        val inTime = startTime
        // Builds the active and out maps and reports each one to reportPath and reportEden, and to
        // reportPcuRdau only if isReportEnabled. Use time is now minus inTime: an inTime of 10000
        // and a now of 25000 report 15000 ms.
        val obs = Observable.create(ObservableOnSubscribe<Boolean> {
            val eventParamsInActive = HashMap<String, Any>()
            eventParamsInActive.put("inTime", inTime)
            eventParamsInActive.put("outTime", System.currentTimeMillis())
            eventParamsInActive.put("path", javaClass.name)
            val timeZone = TimeZone.getDefault()
            eventParamsInActive.put("raw_offset", timeZone.getRawOffset())

            val eventParams = HashMap<String, Any>()
            eventParams.put(getLogTag(), System.currentTimeMillis())
            eventParams.put("path", javaClass.name)
            EventReporter.reportPath("eden_path_pageactive", eventParamsInActive)
            EventReporter.reportPath("eden_path_active_out", eventParams)
            EventReporter.reportEden("eden_path_pageactive", eventParamsInActive)
            EventReporter.reportEden("eden_path_active_out", eventParams)
            if (isReportEnabled()) {
                EventReporter.reportPcuRdau("eden_path_pageactive", eventParamsInActive)
                EventReporter.reportPcuRdau("eden_path_active_out", eventParams)
            }

            val useTimeParams = HashMap<String, Any>()
            useTimeParams.put(getLogTag(), System.currentTimeMillis() - inTime)
            useTimeParams.put("path", javaClass.name)
            EventReporter.reportPath("path_use_time", useTimeParams)
            val pageUseTimeParams = HashMap<String, Any>()
            pageUseTimeParams.put("page_name", javaClass.name)
            pageUseTimeParams.put("time", System.currentTimeMillis() - inTime)
            EventReporter.reportPath("path_use_time", pageUseTimeParams)

            // Flush runs after every report in this body, then the observable emits true once and
            // completes.
            EventReporter.flush()
            it.onNext(true)
            it.onComplete()
        })
            .compose(RxUtils.schedulerIO2Main())
        // Both handlers are empty, so the result is ignored and any error in the reporting is
        // swallowed.
        subscribeEx(obs) {
            onNext {

            }
            onError {

            }
        }
    }

    override fun onResume() {
        super.onResume()
        startTime = System.currentTimeMillis()
        // startTime is set before the submit, so a later onPause measures from this resume. The
        // report itself runs on a CALCULATION thread.
        BackgroundExecutor.submit(Runnable {
            val eventParams = HashMap<String, Any>()
            eventParams.put(getLogTag(), System.currentTimeMillis())
            eventParams.put("path", javaClass.name)
            EventReporter.reportPath("eden_path_active_in", eventParams)
            EventReporter.reportEden("eden_path_active_in", eventParams)
            if (isReportEnabled()) {
                EventReporter.reportPcuRdau("eden_path_active_in", eventParams)
            }
        }, null, "onResume", BackgroundExecutor.ThreadType.CALCULATION)
        resumed = true
    }

    /**
     * Whether a loading view is up, asked before starting another request. The base's
     * [showLoading] shows none, so only screens that show one answer true.
     */
    open fun isLoadingShowing(): Boolean = false

    /** The name some screens ask [isLoadingShowing] by. */
    fun isLoading(): Boolean = isLoadingShowing()
}
