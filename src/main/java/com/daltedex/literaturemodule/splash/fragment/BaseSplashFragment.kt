/*
 * Provides the shared frame for splash screens: it inflates the layout a subclass names, then runs
 * initView and initData once the view exists. Clicks from any view that uses this fragment as its
 * listener are filtered for null views, views with no id and repeat taps before they reach
 * onViewClicked. Subclasses report completion through the SplashListener the host sets. They can
 * also restyle the status bar or store a book deep link in preferences.
 */
package com.daltedex.literaturemodule.splash.fragment

import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.utils.DoubleClickChecker

abstract class BaseSplashFragment : Fragment(), View.OnClickListener {

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected open fun initView() {}

    protected open fun initData() {}

    protected open fun onViewClicked(v: View) {}

    /**
     * This stays null until setSplashListener is called, so calls written as
     * listener?.onSplashFinish() do nothing until then.
     */
    protected var listener: SplashListener? = null
        private set

    fun setSplashListener(listener: SplashListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        // A zero id falls back to Fragment's default view creation instead of inflating.
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return if (layoutId == 0) {
            super.onCreateView(inflater, container, savedInstanceState)
        } else {
            inflater.inflate(layoutId, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs before initData, so data setup can rely on the views already being bound.
        initView()
        initData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drop the saved state when it grows beyond 500 KB
        if (measureBundleSize(outState) > 500 * 1024) {
            outState.clear()
        }
    }

    private fun measureBundleSize(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        // The parcel comes from a pool, so it is recycled in finally even when writeBundle throws.
        // dataSize is the number of bytes the bundle took once written.
        try {
            parcel.writeBundle(bundle)
            return parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // A click is dropped for a null view, for a view without an id, or when
        // DoubleClickChecker.isDoubleClick(500, v) returns true.
        v ?: return
        if (v.id == 0) {
            return
        }
        if (DoubleClickChecker.isDoubleClick(500, v)) {
            return
        }
        onViewClicked(v)
    }

    protected fun showStatusBar(isWhite: Boolean = true) {
        val activity = activity ?: return
        StatusBarUtil.setStatusBarAlpha(activity, 0, null)
        if (isWhite) {
            StatusBarUtil.setLightStatusBar(activity)
        } else {
            StatusBarUtil.setDarkStatusBar(activity)
        }

        val window = activity.window
        val attrs = window.attributes
        // Clearing FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS brings the status bar back.
        // LAYOUT_FULLSCREEN lets content draw beneath the transparent bar set above.
        attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        window.attributes = attrs
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = option
    }

    protected fun openBookRead(bookId: Long, ntu: String) {
        // Nothing is launched here; the link is only written to preferences under APP_URL_SCHEME.
        // For bookId 42 and ntu abc, the stored value ends with
        // entranceBookRead?result={"bookId":"42","ntu":"abc"}.
        val params = "?result={\"bookId\":\"${bookId}\",\"ntu\":\"${ntu}\"}"
        PrefsManager.getInstance().putString(
            "APP_URL_SCHEME",
            "usage_reader://novel.example?params=" + "literature://entranceBookRead" + params
        )
    }

    protected fun openBookDetail(bookId: Long, ntu: String) {
        // This builds the same link shape as openBookRead but targets entranceBookDetail. Both
        // write the same key, so whichever runs last wins.
        val params = "?result={\"bookId\":\"${bookId}\",\"ntu\":\"${ntu}\"}"
        PrefsManager.getInstance().putString(
            "APP_URL_SCHEME",
            "usage_reader://novel.example?params=" + "literature://entranceBookDetail" + params
        )
    }

    interface SplashListener {
        fun onSplashFinish()
    }
}
