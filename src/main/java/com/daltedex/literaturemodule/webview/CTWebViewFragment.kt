/*
 * Hosts a CommonWebView taken from WebViewPool inside a fragment, drives a title bar view passed
 * in from outside, and turns special URLs into native UI actions. newInstance sets the url, title,
 * params, title bar and listener. onViewCreated restores any saved state, then initWebView wires
 * the title bar, obtains the WebView and installs the chrome and client listeners, and loadWebView
 * then loads the page. Every navigation passes through shouldOverrideUrlLoading. There, URLs that
 * WebViewActionRouter recognises go to handleAction, which can build right-hand buttons, run
 * refresh scripts, restyle the bar, show the error page or open a new CTWebViewActivity. onDestroy
 * hands the WebView and its container back to the pool.
 */
package com.daltedex.literaturemodule.webview

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.daltedex.base.tplog.TPLog
import com.daltedex.imageloader.ImageLoader
import com.daltedex.library.app.AppMaster
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.bean.H5Bean
import com.daltedex.library.bean.RightButtonEntity
import com.daltedex.library.core.AppConstants.WEBVIEW_ACTION
import com.daltedex.library.dsbridge.JsDialogCallback
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.DimenUtil
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.Logger
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StringUtil
import com.daltedex.library.utils.StringUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Every view field is nullable and filled lazily, so all access goes through safe calls. When no
 * titleBarView is supplied, every title bar view stays null and the title bar features do nothing.
 */
class CTWebViewFragment : BaseMvpFragment<MvpBinder>(), MvpContract {
    private var chromeClient: WebChromeClient? = null
    private var webContainer: LinearLayout? = null
    private var reloadLayout: LinearLayout? = null
    private var errorRetryView: View? = null
    /**
     * The starting address, also compared with the WebView's current URL in onPageFinished and
     * onUpdateVisitedHistory to decide when to clear history.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * JavaScript read from a REFRESH action URL. A non-empty value makes the refresh button
     * visible, and each accepted tap on that button runs it through evaluateJs.
     */
    private var refreshScript: String? = null

    /**
     * Passed to every loadPage call, both the first load and each intercepted navigation, and
     * saved in instance state as a Serializable.
     */
    private var params: HashMap<String, String>? = null
    private var webView: CommonWebView? = null
    private var callback: WebViewEventListener? = null
    /**
     * Stays true until the first onPageFinished or onUpdateVisitedHistory. That first call clears
     * the history, so the first page becomes the root of back navigation.
     */
    private var firstLoad = true
    private var extraCache: HashMap<*, *>? = null
    private var progressBar: ProgressBar? = null
    /**
     * Supplied only by newInstance rather than inflated from this fragment's layout, and it is not
     * saved in instance state.
     */
    private var titleBarView: View? = null
    private var titleView: TextView? = null
    private var refreshButton: ImageView? = null
    private var leftButton: ImageView? = null
    private var closeButton: ImageView? = null
    /**
     * Created on the first refresh tap. Every cancel in this class also sets it to null, so the
     * next tap builds a fresh animator.
     */
    private var rotateAnimator: ObjectAnimator? = null
    /**
     * Holds at most three right-hand buttons, matched by string tags. It is emptied each time a
     * page starts loading.
     */
    private var rightContainer: LinearLayout? = null


    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }


    override fun getLayoutId(): Int {
        return R.layout.frag_web_view
    }


    //返回上一页 处理如果跳转一次就白板了，则直接关闭页面 不要执行返回上一页
    fun goBackIfPossible(): Boolean {
        return if (webView != null && webView?.canGoBack() == true && !hasBlankPreviousPage() && !(reloadLayout != null && reloadLayout?.getVisibility() == View.VISIBLE)) {
            webView?.goBack()
            true
        } else {
            false
        }
    }

    /**
     * Looks at the entry just before the current index in a copy of the back-forward list. For
     * example, with history [about:blank, page] and current index 1, entry 0 is about:blank, so
     * the result is true. An index of 0 or a null list gives false.
     */
    private fun hasBlankPreviousPage(): Boolean {
        val backForwardList = webView?.copyBackForwardList()
        val currentIndex = backForwardList?.getCurrentIndex()
        if (currentIndex != null) {
            if (currentIndex > 0) {
                val webHistoryItem = backForwardList?.getItemAtIndex(currentIndex - 1)
                if (webHistoryItem != null) {
                    return webHistoryItem.getUrl() == "about:blank"
                }
            }
        }
        return false
    }

    /**
     * Exposes the same WebView instance held in webView, for outside callers such as the hosting
     * activity.
     */
    val mWebView: CommonWebView?
        get() = webView

    /**
     * Stops the progress bar and rotation before recycling. The WebView goes back to the pool only
     * when both the container and the view exist.
     */
    override fun onDestroy() {
        params = null
        if (progressBar != null) {
            progressBar?.setVisibility(View.GONE)
        }
        if (rotateAnimator != null) {
            rotateAnimator?.cancel()
            rotateAnimator = null
        }
        // Local copies let the null check smart-cast the mutable properties before they are passed
        // to recycle.
        val wc = webContainer
        val mWebView = mWebView
        if (wc != null && mWebView != null) {
            WebViewPool.getInstanceLazy().recycle(wc, mWebView)
            webContainer = null
        }
        super.onDestroy()
    }


    private fun clearRightContainer() {
        if (rightContainer != null) {
            rightContainer?.removeAllViews()
        }
    }

    /**
     * 显示错误页面
     */
    private fun showErrorLayout() {
        // The WebView is hidden while the error layout shows. The errorRetryView click handler
        // reverses both once the network is available.
        if (reloadLayout != null) {
            reloadLayout?.setVisibility(View.VISIBLE)
        }
        webView?.setVisibility(View.GONE)
    }


    /**
     * 加载 CommonWebView
     */
    private fun loadWebView() {
        // An empty map replaces a null one, so loadPage always receives a map. The progress bar is
        // shown at once, before the first progress callback arrives.
        if (params == null) {
            params = HashMap<String, String>()
        }
        params?.let { webView?.loadPage(it, url) }
        if (progressBar != null) {
            progressBar?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * 初始化标题栏
     */
    private fun initTitleBar() {
        // All title bar views are looked up inside the external titleBarView. When it is null,
        // none are found and their click handlers are never set.
        if (titleBarView != null) {
            progressBar = titleBarView!!.findViewById<ProgressBar?>(R.id.progress_bar)
            titleView = titleBarView!!.findViewById<TextView?>(R.id.txt_title)
            titleView?.setText(title)
            this.leftButton = titleBarView!!.findViewById<ImageView?>(R.id.iv_title_left)
            // A left button tap calls onReload on the listener, and a tap on the second left
            // button calls onRetry. Both taps are ignored once onDestroyView has cleared callback.
            this.leftButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (callback != null) {
                        callback!!.onReload()
                    }
                }
            })
            this.closeButton = titleBarView!!.findViewById<ImageView?>(R.id.iv_title_left2)
            this.closeButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (callback != null) {
                        callback!!.onRetry()
                    }
                }
            })
            // Starts hidden. onPageFinished shows it only when there is a non-blank previous
            // history entry.
            closeButton?.setVisibility(View.GONE)
            rightContainer = titleBarView!!.findViewById<LinearLayout?>(R.id.web_right_content)
            refreshButton = titleBarView!!.findViewById<ImageView?>(R.id.second_progressBar)
            // A tap starts the rotation and runs refreshScript. startRefreshRotation ignores the
            // tap unless the button is visible.
            refreshButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startRefreshRotation()
                }
            })
        }
    }

    /**
     * 按钮刷新动画
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun startRefreshRotation() {
        // The button is visible only after handleRefresh has stored a non-empty script, so taps
        // before that do nothing.
        if (refreshButton != null && refreshButton?.getVisibility() == View.VISIBLE) {

            // While a rotation is running, further taps return early, so the refresh script is not
            // run again until REFRESH_FINISH or handleRefresh cancels the animator.
            if (rotateAnimator != null && rotateAnimator!!.isRunning()) {
                return
            }

            if (rotateAnimator == null) {
                // Turns the button a full 360 degrees every 1500 ms and repeats without end until
                // it is cancelled.
                rotateAnimator = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f)
                rotateAnimator?.setDuration(1500)
                rotateAnimator?.setRepeatCount(ValueAnimator.INFINITE)
                rotateAnimator?.start()
            } else {
                rotateAnimator?.let {
                    if (!it.isRunning()) {
                        rotateAnimator?.start()
                    }
                }

            }
            // Runs the page's refresh script after the animation starts. The page is expected to
            // signal completion through a REFRESH_FINISH action URL, which stops the spin.
            evaluateJs(refreshScript)
        }
    }


    /**
     * A value of 0 shows the arrow container and any other value hides it. For example,
     * getShowTitleArrow() returning 1 makes it GONE.
     */
    private fun setArrowVisible(visible: Int) {
        var view: View? = null
        if (titleBarView != null && (titleBarView?.findViewById<View?>(R.id.ll_title_arrow)
                .also { view = it }) != null
        ) {
            view?.setVisibility(if (visible == 0) View.VISIBLE else View.GONE)
        }
    }


    override fun onPause() {
        super.onPause()
        webView?.onPause()
        // Besides pausing the WebView, tells the page's JS API that the page is being paused.
        mWebView?.let {
            val daltedexJsApi = it.daltedexJsApi
            daltedexJsApi?.notifyPageOnPause()
        }

    }

    override fun onResume() {
        super.onResume()
        webView?.let {
            // resumeTimers is a process-wide WebView call, so it resumes timers for every WebView
            // in the process, not only this one.
            it.resumeTimers()
            it.onResume()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (webView != null) {
            webView?.j = null
        }
        // After the view is gone, title bar taps and handleRightButton's onProgress(0) call reach
        // no listener.
        callback = null
        clearCachedParams()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onViewCreated.
        outState.putString("webview_title", title)
        outState.putString("webview_url", url)
        outState.putSerializable("webview_params", params)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved values override the fields set by newInstance. The title bar view and the listener
        // are not restored, so a fragment re-created by the system has neither.
        savedInstanceState?.let {
            title = it.getString("webview_title")
            url = it.getString("webview_url")
            // A missing key yields null here, and loadWebView then substitutes an empty map.
            params = it.getSerializable("webview_params") as HashMap<String, String>?
        }
        // initWebView must run first, because loadWebView calls loadPage on the webView it
        // assigns.
        initWebView(view)
        loadWebView()
    }


    /**
     * 初始化 Webview
     */
    private fun initWebView(view: View) {
        // The title bar is set up first so that progressBar and titleView exist before the chrome
        // client starts using them. requireContext throws if the fragment is not attached.
        initTitleBar()
        webView = WebViewPool.getInstanceLazy().obtain(requireContext())
        val daltedexJsApi = webView?.daltedexJsApi
        daltedexJsApi?.setContext(requireContext())
        // Runs after the WebView is obtained, because it installs its callback on that instance.
        setupJsDialogs()
        webContainer = view.findViewById<View>(R.id.webContainer) as LinearLayout
        // -1 is MATCH_PARENT for both width and height.
        val lp = ViewGroup.LayoutParams(-1, -1)
        webContainer?.addView(webView, lp)
        reloadLayout = view.findViewById<LinearLayout?>(R.id.webReload)
        errorRetryView = view.findViewById<View>(R.id.errorRetry)
        errorRetryView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without a network only a toast appears and the error layout stays. Otherwise the
                // WebView is shown and reloaded and the error layout is hidden.
                if (!NetworkUtils.instance.isNetworkAvailable()) {
                    ToastUtils.show(R.string.joy_refresh_011)
                    return
                }
                if (webView != null) {
                    webView?.setVisibility(View.VISIBLE)
                    webView?.reload()
                }
                if (reloadLayout != null) {
                    reloadLayout?.setVisibility(View.GONE)
                }
            }
        }) //end of errorRetryView.setOnClickListener()

        chromeClient = object : WebChromeClient() {
            // At 100 the bar is filled and then hidden. Any other value shows it with that
            // progress, so 40 shows the bar at 40.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Logger.debug("newProgress:$newProgress")
                if (progressBar != null) {
                    if (newProgress == 100) {
                        progressBar!!.setProgress(100)
                        progressBar!!.setVisibility(View.GONE)
                    } else {
                        progressBar!!.setVisibility(View.VISIBLE)
                        progressBar!!.setProgress(newProgress)
                    }
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Null or empty titles are ignored, so the title set earlier stays. Non-empty
                // titles are applied through a posted Runnable rather than set directly.
                if (!StringUtil.isEmpty(title) && titleView != null) {
                    HandlerUtils.getHandler().post(object : Runnable {
                        override fun run() {
                            titleView?.setText(title)
                        }
                    })
                }
                super.onReceivedTitle(view, title)
            }
        }
        webView?.setWebChromeClient(chromeClient)
        webView?.setWebClientListener(object : CommonWebView.WebClientListener {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (handleAction(url)) {
                    return true
                }
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        TPLog.printStackTrace(e)
                        if (!url.startsWith("literature://")) {
                            return true
                        }
                    }
                }
                webView?.loadPage(params, url)
                return true
            }

            // Each new page clears the right-hand buttons, hides the error layout and shows the
            // WebView, so a page must register its buttons again through action URLs.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (progressBar != null && (progressBar?.getVisibility() != View.VISIBLE)) {
                    progressBar?.setVisibility(View.VISIBLE)
                }
                clearRightContainer()
                if (reloadLayout != null) {
                    reloadLayout?.setVisibility(View.GONE)
                }
                if (webView != null) {
                    webView?.setVisibility(View.VISIBLE)
                }
            }

            override fun onPageFinished() {
                if (mWebView != null) {
                    // 首次加载或回到初始地址时清空历史
                    if (url == webView?.getUrl() || firstLoad) {
                        firstLoad = false
                        webView?.clearHistory()
                    }
                    // The close button appears only when the current entry is not the first and
                    // the previous one is not about:blank. For example, with history [start,
                    // detail] at index 1 it is shown.
                    val index = webView?.copyBackForwardList()?.currentIndex
                    if (closeButton != null) {
                        if (index!! > 0 && !hasBlankPreviousPage()) {
                            closeButton?.setVisibility(View.VISIBLE)
                        } else {
                            closeButton?.setVisibility(View.GONE)
                        }
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Hides the progress bar before swapping in the error layout, so a failed load
                // does not leave the bar visible.
                if (progressBar?.getVisibility() == View.VISIBLE) {
                    progressBar?.setVisibility(View.GONE)
                }
                showErrorLayout()
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The user's choice reaches the handler through SslProceedListener or
                // SslCancelListener. When the activity is finishing or destroyed, no dialog is
                // shown and the handler receives neither call.
                val act = activity
                if (act != null && !act.isFinishing && !act.isDestroyed) {
                    AlertDialog.Builder(act)
                        .setMessage(R.string.a_00071)
                        .setPositiveButton(R.string.a_00072, SslProceedListener(handler))
                        .setNegativeButton(R.string.a_00073, SslCancelListener(handler))
                        .create()
                        .show()
                }
            }

            override fun onUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                // Uses the same rule as onPageFinished, so whichever callback runs first after the
                // first load, or after returning to the start URL, clears the history.
                if (this@CTWebViewFragment.url == webView?.getUrl() || firstLoad) {
                    firstLoad = false
                    webView?.clearHistory()
                }
            }
        })

        if (webView != null) {
            webView?.j = context
        }
    }

    /**
     * Returns true for every URL that WebViewActionRouter parses into one of the listed actions,
     * whatever the action's own outcome. Unlisted actions and ordinary URLs return false and are
     * loaded normally.
     */
    fun handleAction(url: String): Boolean {
        val action = WebViewActionRouter.parseAction(url)
        if (action != null) {
            when (action) {
                // "Right" and "MultiRight" become the prefixes of the tag ids, such as
                // "Right_text" and "MultiRight_image". These let repeated events reuse the same
                // views.
                WEBVIEW_ACTION.SHOW_RIGHT -> handleRightButton(url, "Right")
                WEBVIEW_ACTION.MULTI_SHOW_RIGHT -> handleRightButton(url, "MultiRight")
                WEBVIEW_ACTION.REFRESH -> handleRefresh(url)
                // Stops the rotation and drops the animator, so the next refresh tap creates a new
                // one.
                WEBVIEW_ACTION.REFRESH_FINISH -> if (rotateAnimator != null) {
                    rotateAnimator?.let {
                        it.cancel()
                        rotateAnimator = null
                    }
                }

                WEBVIEW_ACTION.IMMERSIVE -> {
                    Logger.info("控制颜色")
                    applyTitleBarStyle(url)
                }

                WEBVIEW_ACTION.H5_LOAD_TIME_OUT -> showErrorLayout()
                WEBVIEW_ACTION.REGISTER_BUTTON -> registerButtons(url)
                // The result of goBackIfPossible is ignored here. When the WebView cannot go back,
                // nothing happens.
                WEBVIEW_ACTION.GO_BACK_EVENT -> goBackIfPossible()
                // A new CTWebViewActivity is opened when openNewWindow is "1" or when the
                // requested immersive value differs from the host activity's. Otherwise the URL
                // loads in place and the arrow visibility is updated. A URL that does not parse
                // does nothing but is still consumed.
                WEBVIEW_ACTION.ENTRANCE_H5WEB_IMMERSIVE -> {
                    val h5 = WebUrlParser.parseImmersiveH5(url)
                    h5?.let {
                        if ("1" == it.getOpenNewWindow() ||
                            isImmersiveChanged(it)
                        ) {
                            val intent = Intent(context, CTWebViewActivity::class.java)
                            intent.putExtra("webview_url", h5.getH5Url())
                            intent.putExtra("h5_immersive", h5)
                            this.startActivity(intent)
                        } else {
                            webView?.loadUrl(it.getH5Url())
                            setArrowVisible(h5.getShowTitleArrow())
                        }
                    }

                }

                else -> return false
            }
            return true
        }
        return false
    }

    /**
     * 解析url上的刷新脚本并显示或隐藏刷新按钮
     *
     * @param url 完整的URL
     */
    private fun handleRefresh(url: String?) {
        // Any running rotation is stopped first, so a new refresh configuration never inherits a
        // spinning button.
        if (rotateAnimator != null) {
            rotateAnimator?.cancel()
            rotateAnimator = null
        }
        this.refreshScript = WebUrlParser.getRefreshParam(url)
        if (!StringUtil.isEmpty(refreshScript)) {
            refreshButton?.setVisibility(View.VISIBLE)
        } else {
            refreshButton?.setVisibility(View.GONE)
        }
    }

    /**
     * 自定义颜色
     */
    @SuppressLint("Range")
    private fun applyTitleBarStyle(url: String?) {
        // A theme of "1" picks the white icon set and any other non-empty theme picks the black
        // set. An empty theme leaves the icons unchanged. The bar colour and title colour accept
        // only #RRGGBB and fall back to white and color_33 respectively.
        val bean = WebUrlParser.parseImmersiveTitleBar(url)
        bean?.let { strConfig ->
            val mtitleTheme = strConfig.getTitlebartheme()

            if (!StringUtil.isEmpty(mtitleTheme)) {
                if (leftButton != null) {
                    if (!StringUtil.isEmpty(mtitleTheme) && "1" == mtitleTheme) {
                        leftButton?.setImageResource(R.drawable.btn_webview_black_white_selector)
                    } else {
                        leftButton?.setImageResource(R.drawable.btn_webview_black_selector)
                    }
                }
                if (closeButton != null) {
                    if (!StringUtil.isEmpty(mtitleTheme) && "1" == mtitleTheme) {
                        closeButton?.setImageResource(R.drawable.btn_white_webview_close_selector)
                    } else {
                        closeButton?.setImageResource(R.drawable.btn_webview_close_selector)
                    }
                }
                if (refreshButton != null) {
                    if (!StringUtil.isEmpty(mtitleTheme) && "1" == mtitleTheme) {
                        refreshButton?.setImageResource(R.drawable.btn_white_webview_refresh_selector)
                    } else {
                        refreshButton?.setImageResource(R.drawable.btn_webview_refresh_selector)
                    }
                }
            }

            val titleColor = strConfig.getTitlebarColor()
            // Exactly six hex digits, so "#1A2B3C" matches, while "#FFF" or an alpha form such as
            // "#801A2B3C" falls back to "#FFFFFF".
            val pattern: Pattern = Pattern.compile("^#[0-9a-fA-F]{6}$")
            var barColor = "#FFFFFF"
            if (!StringUtil.isEmpty(titleColor) && pattern.matcher(titleColor).matches()) {
                barColor = titleColor
            }
            titleBarView?.setBackgroundColor(Color.parseColor(barColor))

            val fColor = strConfig.getProgresscolor()
            val bColor = strConfig.getProgressbgcolor()
            // The background colour goes first and the progress colour second, which is the order
            // setProgressColors expects.
            setProgressColors(bColor, fColor)

            val strCoTitle = strConfig.getTitlecolor()
            if (titleView != null) {
                if (StringUtil.isEmpty(strCoTitle)) {
                    titleView?.setTextColor(
                        ResUtils.getColorFromContext(
                            AppMaster.getInstance().mainAppContext,
                            R.color.color_33
                        )
                    )
                } else if (pattern.matcher(strCoTitle).matches()) {
                    titleView?.setTextColor(Color.parseColor(strCoTitle))
                } else {
                    titleView?.setTextColor(
                        ResUtils.getColorFromContext(
                            AppMaster.getInstance().mainAppContext,
                            R.color.color_33
                        )
                    )
                }
            }

        }

    }

    /**
     * Reuses the child tagged with this id only if it is an ImageView. If the tag belongs to a
     * TextView or is absent, a new image view is created, subject to the three-child limit.
     */
    private fun getOrCreateRightImage(id: String?): ImageView? {
        val existingChild: View? = findRightChild(id)
        return if (existingChild is ImageView) {
            existingChild as ImageView
        } else createRightImage(id)
    }

    private fun getOrCreateRightText(id: String?): TextView? {
        val existingChild: View? = findRightChild(id)
        return if (existingChild is TextView) {
            existingChild as TextView
        } else createRightText(id)
    }


    /**
     * Creates a 30dp-wide, full-height image view with a 10dp right margin. The tag is stored
     * under R.id.webview_right_image, which is also the view's id, so that findRightChild's
     * getTag(child.id) finds it. Returns null when there is no container.
     */
    private fun createRightImage(id: String?): ImageView? {
        if (rightContainer == null) return null
        val imageView = ImageView(context)
        imageView.setClickable(true)
        imageView.setId(R.id.webview_right_image)
        if (id != null) {
            imageView.setTag(R.id.webview_right_image, id)
        }
        val size: Int = DimenUtil.dp2px(30)
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)

        val lp = LinearLayout.LayoutParams(size, -1)
        lp.gravity = Gravity.CENTER_VERTICAL
        lp.setMargins(0, 0, DimenUtil.dp2px(10), 0)

        // 右侧最多放三个按钮
        if (rightContainer?.getChildCount()!! < 3) {
            rightContainer?.addView(imageView, lp)
            return imageView
        }
        return null
    }


    /**
     * Creates a white text view sized by dimen_14, tagged the same way under
     * R.id.webview_right_text. It returns null when there is no container or when three children
     * already exist.
     */
    private fun createRightText(id: String?): TextView? {
        if (rightContainer == null) return null

        val textView = TextView(context)
        textView.setTextColor(
            ResUtils.getColorFromContext(
                AppMaster.getInstance().mainAppContext,
                R.color.white
            )
        )
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dimen_14))
        textView.setGravity(Gravity.CENTER)
        textView.setId(R.id.webview_right_text)
        if (id != null) {
            textView.setTag(R.id.webview_right_text, id)
        }

        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1)
        lp.gravity = Gravity.CENTER_VERTICAL
        lp.setMargins(0, 0, DimenUtil.dp2px(10), 0)

        if (rightContainer?.getChildCount()!! < 3) {
            rightContainer?.addView(textView, lp)
        } else {
            return null
        }

        return textView
    }

    /**
     * Reads each child's tag under the key equal to that child's own id and returns the first one
     * whose string form equals id. Children without a tag are skipped, and a null id matches
     * nothing.
     */
    private fun findRightChild(id: String?): View? {
        if (rightContainer == null) return null

        val count: Int = rightContainer?.getChildCount()!!
        for (i in 0 until count) {
            val child = rightContainer?.getChildAt(i)
            val tagId = child?.getTag(child.id)
            if (tagId != null) {
                if (tagId.toString() == id) {
                    return child
                }
            }
        }
        return null
    }

    /**
     * If the URL does not parse into a button, the listener is told onProgress(0) and both views
     * for this type are hidden. Views that do not exist yet are created hidden, and they still
     * count toward the three-child limit.
     */
    private fun handleRightButton(url: String?, type: String?) {
        val rightBtnEntity = WebUrlParser.parseRightButtonEvent(url)
        if (rightBtnEntity != null) {
            bindRightButton(type, rightBtnEntity)
        } else {
            callback?.onProgress(0)
            val rightTextView = getOrCreateRightText("${type}_text")
            rightTextView?.setVisibility(View.GONE)
            val rImage = getOrCreateRightImage("${type}_image")
            rImage?.setVisibility(View.GONE)
        }
    }


    fun clearCachedParams() {
        if (extraCache != null) {
            extraCache?.clear()
        }
    }

    /**
     * Empty or null scripts are ignored. A script such as "refresh()" is run by loading
     * "javascript:refresh()".
     */
    private fun evaluateJs(script: String?) {
        if (!StringUtil.isEmpty(script)) {
            val action = "javascript:$script"
            webView?.loadUrl(action)
        }
    }

    private fun bindRightButton(type: String?, rightBtnEntity: RightButtonEntity) {
        val btnClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // A loadCurrentWindow of "0", in any case, always opens a new CTWebViewActivity
                // with request code 3. Otherwise a new activity opens only when the immersive
                // value changes; else the URL loads in this WebView and a non-empty title replaces
                // the bar title.
                if (rightBtnEntity.getLoadCurrentWindow() != null && "0".equals(
                        rightBtnEntity.getLoadCurrentWindow(),
                        ignoreCase = true
                    )
                ) {
                    val intent = Intent(context, CTWebViewActivity::class.java)
                    intent.putExtra("webview_title", rightBtnEntity.getTitle())
                    intent.putExtra("webview_url", rightBtnEntity.getUrl())
                    val h5Bean = H5Bean()
                    h5Bean.setmImmersive(rightBtnEntity.getmImmersive())
                    h5Bean.setmStateColor(rightBtnEntity.getmStateColor())
                    intent.putExtra("h5_immersive", h5Bean)
                    startActivityForResult(intent, 3)
                    return
                }

                // 判断是否需要改变沉浸式标识
                if (isImmersiveChangedFor(rightBtnEntity)) {
                    val intent = Intent(context, CTWebViewActivity::class.java)
                    intent.putExtra("webview_title", rightBtnEntity.getTitle())
                    intent.putExtra("webview_url", rightBtnEntity.getUrl())
                    val h5Bean = H5Bean()
                    h5Bean.setmImmersive(rightBtnEntity.getmImmersive())
                    h5Bean.setmStateColor(rightBtnEntity.getmStateColor())
                    intent.putExtra("h5_immersive", h5Bean)
                    startActivityForResult(intent, 3)
                } else {
                    webView?.loadUrl(rightBtnEntity.getUrl())
                    if (!StringUtil.isEmpty(rightBtnEntity.getTitle())) {
                        val txtTitle =
                            titleBarView?.findViewById<TextView?>(R.id.txt_title)
                        txtTitle?.setText(rightBtnEntity.getTitle())
                    }
                }
            }
        }

        // Both views are fetched or created even though only one is shown, and the branch below
        // hides the other.
        val rightTextView = getOrCreateRightText("${type}_text")
        val rightImageView = getOrCreateRightImage("${type}_image")

        // The icon wins when showIcon is "1" and an image URL exists. Otherwise a non-empty button
        // title shows text. If neither holds, neither view's visibility is changed.
        if (!TextUtils.isEmpty(rightBtnEntity.getShowIcon()) && "1".equals(
                rightBtnEntity.getShowIcon(),
                ignoreCase = true
            )
            && (!TextUtils.isEmpty(rightBtnEntity.getButtonImageUrl()))
        ) {
            if (rightImageView != null) {
                ImageLoader.getInstance().load(rightBtnEntity.getButtonImageUrl(), rightImageView, 0, 0)
                rightImageView.setOnClickListener(btnClickListener)

                rightImageView.setVisibility(View.VISIBLE)
                rightTextView?.setVisibility(View.GONE)
            }
        } else if (!TextUtils.isEmpty(rightBtnEntity.getButtonTitle())) {
            val titleColor = rightBtnEntity.getTitleColor()
            if (!StringUtil.isEmpty(titleColor)) {
                try {
                    // Color.parseColor throws IllegalArgumentException for unknown colour strings,
                    // and the catch falls back to black.
                    rightTextView?.setTextColor(Color.parseColor(titleColor))
                } catch (e: IllegalArgumentException) {
                    rightTextView?.setTextColor(Color.parseColor("#000000"))
                }
            } else {
                rightTextView?.setTextColor(Color.parseColor("#000000"))
            }

            if (rightTextView != null) {
                rightTextView.setText(rightBtnEntity.getButtonTitle())
                rightTextView.setOnClickListener(btnClickListener)

                rightTextView.setVisibility(View.VISIBLE)
                rightImageView?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Reports a change only when the context is a CTWebViewActivity and the value is "0" or "1".
     * For example, an activity immersive of 0 with "1" requested gives true. A null immersive
     * compared with either value also gives true.
     */
    private fun isImmersiveChangedFor(rightBtnEntity: RightButtonEntity): Boolean {
        if (TextUtils.isEmpty(rightBtnEntity.getmImmersive())) return false
        val activity = this.context
        if (activity !is CTWebViewActivity) {
            return false
        } else {
            val previousImmersiveState: Int? = activity.immersive
            if (rightBtnEntity.getmImmersive() == "0" ||
                rightBtnEntity.getmImmersive() == "1"
            ) {
                val currentState = rightBtnEntity.getmImmersive().toInt()
                return previousImmersiveState != currentState
            }

            return false
        }
    }

    /**
     * Same comparison as isImmersiveChangedFor, but for an H5Bean, reading the requested value
     * through getImmersiveValue.
     */
    private fun isImmersiveChanged(h5Bean: H5Bean): Boolean {
        if (TextUtils.isEmpty(h5Bean.getmImmersive())) return false
        val activity = this.context
        return if (activity is CTWebViewActivity) {
            if (h5Bean.getmImmersive() == "0" ||
                h5Bean.getmImmersive() == "1"
            ) {
                val previousImmersiveState: Int? = activity.immersive
                val currentState: Int = getImmersiveValue(h5Bean)
                previousImmersiveState != currentState
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Maps "0" and "1" to their numbers and every other value to 0.
     */
    private fun getImmersiveValue(h5Bean: H5Bean): Int {
        val immersiveState = h5Bean.getmImmersive()
        return if (immersiveState == "0" || immersiveState == "1") {
            immersiveState.toInt()
        } else {
            0
        }
    }

    /**
     * js按钮消息发送的触发事件
     */
    private inner class ButtonActionListener : View.OnClickListener {
        private val action: String

        constructor(action: String) {
            this.action = action
        }

        override fun onClick(v: View) {
            evaluateJs(action)
        }
    }

    /**
     * For each parsed button, an icon takes priority over a title, and buttons with neither are
     * skipped. Views are matched by the button's id, so registering the same id again updates that
     * view in place. New ids beyond three are dropped.
     */
    private fun registerButtons(url: String?) {
        val buttons = WebUrlParser.parseRegisterButtons(url)
        if (buttons != null) {
            for (id in 0..<buttons.size) {
                val button = buttons.get(id)
                if (!TextUtils.isEmpty(button.getIcon())) {
                    val rightImageView = getOrCreateRightImage(button.getId())
                    rightImageView?.let {
                        ImageLoader.getInstance().load(button.getIcon(), it, 0, 0)
                        val action = button.getAction()
                        it.setOnClickListener(ButtonActionListener(action))
                    }
                } else if (!TextUtils.isEmpty(button.getTitle())) {
                    val rightTextView = getOrCreateRightText(button.getId())
                    if (rightTextView != null) {
                        rightTextView.setText(button.getTitle())
                        val action = button.getAction()
                        rightTextView.setOnClickListener(ButtonActionListener(action))
                    }
                }
            }
        }
    }

    /**
     * 设置进度条颜色
     *
     * @param startProgress 背景颜色
     * @param endProgress   进度颜色
     */
    @SuppressLint("RtlHardcoded")
    private fun setProgressColors(startProgress: String?, endProgress: String?) {
        // Both colours must be non-empty and in #RRGGBB form. Otherwise the progress bar's current
        // drawable is left unchanged.
        if (progressBar == null ||
            StringUtil.isEmpty(startProgress) ||
            StringUtil.isEmpty(endProgress)
        ) {
            return
        }

        val pattern: Pattern = Pattern.compile("^#[0-9a-fA-F]{6}$")
        val fColor: Matcher = pattern.matcher(startProgress)
        val bColor: Matcher = pattern.matcher(endProgress)
        if ((fColor.matches() && bColor.matches())) {
            val background =
                ClipDrawable(ColorDrawable(Color.parseColor(startProgress)), Gravity.LEFT, ClipDrawable.HORIZONTAL)
            // 10000 is ClipDrawable's maximum level, so the background layer always draws at full
            // width. The two progress layers share one drawable, which the ProgressBar clips to
            // the current progress.
            background.level = 10000
            val progress =
                ClipDrawable(ColorDrawable(Color.parseColor(endProgress)), Gravity.LEFT, ClipDrawable.HORIZONTAL)
            val drawables = arrayOf<Drawable?>(background, progress, progress)
            val layerDrawable = LayerDrawable(drawables)
            layerDrawable.setId(0, android.R.id.background)
            layerDrawable.setId(1, android.R.id.secondaryProgress)
            layerDrawable.setId(2, android.R.id.progress)
            progressBar?.setProgressDrawable(layerDrawable)
        }
    }

    /**
     * JS 的 alert、confirm、prompt 弹窗
     */
    private fun setupJsDialogs() {
        // Every dialog is non-cancelable, so the page's JsResult is settled only through the
        // buttons. When the activity is finishing or destroyed, no dialog is shown and the result
        // gets no answer.
        webView?.let {
            it.i = object : JsDialogCallback {
                override fun onAlert(msg: String, needsResult: Boolean, result: JsResult) {
                    val act = activity
                    if (act != null && !act.isFinishing && !act.isDestroyed) {
                        AlertDialog.Builder(act)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(
                                android.R.string.ok,
                                JsAlertOkListener(needsResult, result)
                            )
                            .create()
                            .show()
                    }
                }

                override fun onConfirm(msg: String, needsResult: Boolean, result: JsResult) {
                    val act = activity
                    if (act != null && !act.isFinishing && !act.isDestroyed) {
                        AlertDialog.Builder(act)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(
                                android.R.string.ok,
                                JsConfirmOkListener(needsResult, result)
                            )
                            .setNegativeButton(
                                android.R.string.cancel,
                                JsConfirmCancelListener(needsResult, result)
                            )
                            .create()
                            .show()
                    }
                }

                override fun onPrompt(
                    title: String, value: String, needsResult: Boolean,
                    result: JsPromptResult
                ) {
                    val act = activity
                    val ctx = context
                    if (act != null && !act.isFinishing && !act.isDestroyed) {
                        if (ctx != null) {
                            val edit = EditText(ctx)
                            edit.setText(value)
                            // Puts the cursor after the default value so the user can append to it
                            // or delete it.
                            edit.setSelection(value.length)
                            AlertDialog.Builder(act)
                                .setTitle(title)
                                .setView(edit)
                                .setCancelable(false)
                                .setPositiveButton(
                                    android.R.string.ok,
                                    JsPromptOkListener(needsResult, result, edit)
                                )
                                .setNegativeButton(
                                    android.R.string.cancel,
                                    JsPromptCancelListener(needsResult, result)
                                )
                                .create()
                                .show()

                            // Layout params and padding are applied after show. At density 2, the
                            // margins become 32px on both sides, and the padding becomes 20px on
                            // the left and 30px on the other three sides.
                            val density = context?.resources?.displayMetrics?.density
                            if (density != null) {
                                val lp = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )

                                val margin16 = StringUtils.roundToInt(density * 16)
                                lp.setMargins(margin16, 0, margin16, 0)
                                lp.gravity = Gravity.CENTER_HORIZONTAL
                                edit.setLayoutParams(lp)

                                val padding15 = StringUtils.roundToInt(15 * density)
                                val paddingTop5 = StringUtils.roundToInt(5 * density)
                                edit.setPadding(
                                    padding15 - paddingTop5,
                                    padding15,
                                    padding15,
                                    padding15
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The arguments are stored in fields rather than in fragment arguments. A null params keeps
     * the field null until loadWebView swaps in an empty map.
     */
    companion object {
        /**
         * 默认工厂。
         *
         * @param title 标题
         * @param url   网站
         * @param listener 回调
         * @return fragment
         */
        fun newInstance(
            title: String?, url: String?,
            params: HashMap<String, String>?, titleBarView: View?,
            listener: WebViewEventListener?
        ): CTWebViewFragment {
            val fragment = CTWebViewFragment()
            fragment.url = url
            fragment.title = title
            if (params != null) {
                fragment.params = params
            }
            fragment.titleBarView = titleBarView
            fragment.callback = listener
            return fragment
        }
    }
}
