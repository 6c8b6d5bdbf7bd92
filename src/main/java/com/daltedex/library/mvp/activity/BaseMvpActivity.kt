/*
 * Base activity for MVP screens. onCreate runs a fixed order: initBundle, super.onCreate,
 * initBeforeView, setContentView with the id from initPresenter, status bar, initViews, then
 * initData. Subclasses fill in those hooks. onResume and onPause send the same page events as the
 * non-MVP base activity, but on the calling thread. Because of that, the reported times are taken
 * at the moment of each call.
 */
package com.daltedex.library.mvp.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.daltedex.library.R
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.mvp.view.MvpActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import java.util.HashMap
import java.util.TimeZone

abstract class BaseMvpActivity<P : MvpLifecycle> : MvpActivity<P>(), View.OnClickListener {

    private val tag = BaseMvpActivity::class.java.simpleName
    /**
     * The default is the simple name of this base class, so subclasses that do not override it
     * share the key.
     */
    open val pageTag = tag
    //为统计留存做使用
    private var pageStartTime = 0L

    protected open fun initBundle(savedInstanceState: Bundle?) {

    }

    @SuppressLint("NewApi")
    fun hideSoftInput() {
        // Returns without action when no view has focus, because there is no window token to close
        // the keyboard from.
        val v = currentFocus ?: return
        val ibm = v.windowToken
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (ibm != null)
            im.hideSoftInputFromWindow(ibm, 0)

    }

    open fun shouldSetStatusBar(): Boolean {
        return true
    }

    open fun applyStatusBar() {
        StatusBarUtil.setColor(this, ResUtils.getColor(R.color.white), 0)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the layout and views are not yet available here.
        initBundle(savedInstanceState)
        super.onCreate(savedInstanceState)
        initBeforeView()
        // The id returned by initPresenter is used as the layout resource.
        setContentView(initPresenter())
        if (shouldSetStatusBar()) {
            applyStatusBar()
        }
        initViews()
        initData()
    }

    protected abstract fun initPresenter(): Int

    protected open fun initBeforeView() {

    }

    protected open fun initViews() {

    }

    protected open fun initData() {}


    override fun onPause() {
        super.onPause()
        // The keyboard is hidden only when the activity is finishing. Errors there are printed and
        // do not stop the reporting below.
        if (isFinishing) {
            try {
                hideSoftInput()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        val dataMapIn = HashMap<String, Any>()
        dataMapIn["inTime"] = pageStartTime
        // The current time is read separately here and below, so outTime, nowTime and the
        // durations can differ by a few milliseconds.
        dataMapIn["outTime"] = System.currentTimeMillis()
        dataMapIn["path"] = javaClass.name
        val tz = TimeZone.getDefault()
        dataMapIn["raw_offset"] = tz.rawOffset
        val dataMapOut = HashMap<String, Any>()
        val nowTime: Long = System.currentTimeMillis()
        dataMapOut[pageTag] = nowTime
        dataMapOut["path"] = javaClass.name
        EventReporter.reportPath("eden_path_pageactive", dataMapIn)
        EventReporter.reportPath("eden_path_active_out", dataMapOut)

        EventReporter.reportEden("eden_path_pageactive", dataMapIn)
        EventReporter.reportEden("eden_path_active_out", dataMapOut)

        EventReporter.reportPcuRdau("eden_path_pageactive", dataMapIn)
        EventReporter.reportPcuRdau("eden_path_active_out", dataMapOut)


        val timeData = HashMap<String, Any>()
        // Duration in milliseconds since the last onResume. For example, resumed at 2000 and
        // paused at 9000 gives 7000.
        timeData[pageTag] = System.currentTimeMillis() - pageStartTime
        timeData["path"] = javaClass.name
        EventReporter.reportPath("path_use_time", timeData)

        val pageTimeData = HashMap<String, Any>()
        pageTimeData["page_name"] = javaClass.name
        pageTimeData["time"] = System.currentTimeMillis() - pageStartTime
        EventReporter.reportPath("path_use_time", pageTimeData)
        EventReporter.flush()


    }

    override fun onResume() {
        super.onResume()
        // Stored so that onPause can work out how long the page was shown.
        pageStartTime = System.currentTimeMillis()
        val dataMap = HashMap<String, Any>()
        dataMap[pageTag] = System.currentTimeMillis()
        dataMap["path"] = javaClass.name

        EventReporter.reportPath("eden_path_active_in", dataMap)
        EventReporter.reportEden("eden_path_active_in", dataMap)
        EventReporter.reportPcuRdau("eden_path_active_in", dataMap)
    }

    override fun onClick(view: View?) {
        // Only non-null views with a nonzero id are passed on to validateView.
        if (view != null && view.id != 0) {
            validateView(view)
        }
    }

    protected fun validateView(view: View) {

    }

}
