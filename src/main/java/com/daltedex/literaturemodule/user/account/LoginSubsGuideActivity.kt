/*
 * Shows a login prompt offering Facebook or Google sign-in, with tips that vary with a "source"
 * intent extra. Taps on back, Facebook and Google all go through onClick, which drops taps made
 * while loading and repeated taps. loginWith then requires the agreement checkbox and a network
 * connection before handing the platform to the presenter. The presenter answers through the
 * LoginListener callbacks, which log the result and show a toast; activity results are also passed
 * on to the presenter. The source value is added to every analytics event, and the agreement text
 * gets tappable privacy and service spans that open web pages.
 */
package com.daltedex.literaturemodule.user.account

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.dialer.base.account.AccountManager
import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.ValueHolder
import com.daltedex.literaturemodule.user.account.login.LoginListener
import com.daltedex.literaturemodule.user.account.login.ILoginPresenter
import com.daltedex.literaturemodule.user.account.presenter.LoginPresenter
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import app.util.dimen.DimenUtils
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView

/**
 * 订阅引导登录页面
 */
class LoginSubsGuideActivity : BaseMvpFragmentActivity<ILoginPresenter>(),
    LoginListener,
    View.OnClickListener {
    /**
     * Starts as "subscribe" and is replaced in initData from the intent, so any event reported
     * before initData carries the default.
     */
    private var source: String = "subscribe"

    override fun getPresenterClass(): Class<LoginPresenter> {
        return LoginPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_subscribe_login_guide
    }

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(statusBar: View?) {
        // 不需要刘海区域适配
    }

    /**
     * The loading flag is ignored: every call, true or false, notifies AccountManager of a logout,
     * hides the loading indicator and closes the screen.
     */
    override fun setLoading(loading: Boolean) {
        AccountManager.getInstance().notifyLogout()
        dismissLoading()
        finish()
    }

    override fun initViews() {
        findViewById<QMUISpanTouchFixTextView>(R.id.login_agree)?.apply {
            setMovementMethodDefault()
            setNeedForceEventToParent(true)
            // The spans added by buildPrivacyText are what make the policy titles in this text
            // tappable.
            text = buildPrivacyText(ResUtils.getString2(R.string.joy_mine_033))
        }
    }

    override fun initData() {
        StatusBarUtil.setStatusBarColor(this, Color.TRANSPARENT, null)
        StatusBarUtil.setLightMode(this)
        initJoinPoints()

        // A missing extra falls back to "subscribe"; only the exact value "membership" shows the
        // VIP tips block, and every other value shows the plain tips text instead.
        source = intent.getStringExtra("source") ?: "subscribe"
        if (source == "membership") {
            findViewById<LinearLayout>(R.id.ll_vip_tips)?.visibility = View.VISIBLE
            findViewById<ManropeRegularTextView>(R.id.tv_tips)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_vip_tips)?.visibility = View.GONE
            findViewById<ManropeRegularTextView>(R.id.tv_tips)?.visibility = View.VISIBLE
        }
        EventReporter.reportPath("path_login_pop_show", mapOf("source" to source))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passed on after the base handling, so the presenter sees each result this activity
        // receives.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is ignored while the loading indicator shows, so a login in progress can't be left
        // this way.
        if (isLoadingShowing()) return
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (isLoadingShowing()) return
        // DoubleClickChecker, given a 1000 ms window and the tapped view, decides whether this tap
        // counts as a repeat; repeats are dropped.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) return
        when (v?.id) {
            R.id.iv_back -> {
                // Only the close button reports its click here; the platform buttons report theirs
                // in loginWith, after its checks pass.
                trackLoginClick("close")
                finish()
            }
            R.id.login_facebook -> {
                loginWith(LoginPlatform.FACEBOOK)
            }
            R.id.login_google -> {
                loginWith(LoginPlatform.GOOGLE)
            }
        }
    }

    private fun initJoinPoints() {
        findViewById<AppCompatImageView>(R.id.iv_back)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.login_facebook)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.login_google)?.setOnClickListener(this)

        // Checking the box hides the tip, but unchecking does not show it again; it only reappears
        // through showAgreeTip on the next login attempt.
        findViewById<CheckBox>(R.id.login_check).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<LinearLayout>(R.id.agree_tip)?.visibility = View.GONE
            }
        }
    }

    private fun loginWith(platform: LoginPlatform) {
        // The agreement is checked first, so while the box is unchecked the network isn't tested
        // and no click event is sent.
        if (!findViewById<CheckBox>(R.id.login_check).isChecked) {
            showAgreeTip()
            return
        }
        if (!NetworkUtils.checkNetworkAvailable()) {
            ToastUtils.showTextToast(this, ResUtils.getString2(R.string.joy_refresh_011))
            return
        }
        // The click is reported only after both checks pass, so the event counts real login
        // attempts.
        trackLoginClick(platform.platformName)
        presenter?.login(this, platform)
    }

    override fun onDestroy() {
        // The presenter is released before the base class tears the activity down.
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onLoginSuccess(platform: LoginPlatform, user: UserInfoResult) {
        // A success is only logged here; this method shows no toast and doesn't close the screen.
        trackLoginResult("success", platform.platformName)
    }

    override fun onError(platform: LoginPlatform, msg: ValueHolder?) {
        // A null message is reported with an empty reason.
        trackLoginResult("fail", platform.platformName, msg?.value)
        dismissLoading()
        // Only a Google failure whose message value is exactly "getGoogleAccount" gets its own
        // toast; any other failure, including a null message, gets the general one.
        if ((platform == LoginPlatform.GOOGLE) && "getGoogleAccount" == msg?.value){
            //获取不到谷歌账号，所以要提示
            ToastUtils.showTextToast(this, ResUtils.getString2(R.string.joy_mine_037))
        } else{
            ToastUtils.showTextToast(this, ResUtils.getString2(R.string.joy_mine_038))
        }
    }

    override fun onCancel(platform: LoginPlatform) {
        trackLoginResult("cancel", platform.platformName)
        dismissLoading()
        ToastUtils.showTextToast(this, ResUtils.getString2(R.string.joy_mine_039))
    }

    private fun buildPrivacyText(source: String): SpannableString {
        // Outside English and Spanish the titles are wrapped in 《 》, so the agreement string must
        // contain them in that exact form to match.
        val privacyPolicy = if (!LanguageManager.isEnglishOrSpanish()) "《${ResUtils.getString2(R.string.joy_privacy_001)}》" else  ResUtils.getString2(R.string.joy_privacy_001)
        val privacyTea = if (!LanguageManager.isEnglishOrSpanish()) "《${ResUtils.getString2(R.string.joy_privacy_002)}》" else  ResUtils.getString2(R.string.joy_privacy_002)

        val colorHighlight = Color.parseColor("#3C98FF")

        return SpannableString(source).apply {
            // Each loop finds every occurrence. After a match, from moves to its end: a title
            // found at index 10 with length 14 gets a span over 10..24, and the next search starts
            // at 24.
            var from = 0
            while (true) {
                val index = source.indexOf(privacyPolicy, startIndex = from)
                if (index > -1) {
                    from = index + privacyPolicy.length
                    setSpan(
                        PrivacyClickSpan(colorHighlight, colorHighlight, colorHighlight, -1, -1),
                        index,
                        from,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    break
                }
            }
            // Reset so the service title is searched from the start of the text.
            from = 0
            while (true) {
                val index = source.indexOf(privacyTea, startIndex = from)
                if (index > -1) {
                    from = index + privacyTea.length
                    setSpan(
                        ServiceClickSpan(colorHighlight, colorHighlight, colorHighlight, -1, -1),
                        index,
                        from,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else {
                    break
                }
            }
        }
    }

    /**
     * Tapping this span opens, in the app's web view, the address held in the
     * about_me_user_privacy_txt string.
     */
    class PrivacyClickSpan(
        normalColor: Int,
        pressedColor: Int,
        underlineColor: Int,
        backgroundRadius: Int,
        strokeWidth: Int
    ) : QMUITouchableSpan(pressedColor, underlineColor, backgroundRadius, strokeWidth) {
        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_privacy_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    /**
     * Same as PrivacyClickSpan, but opens the address held in about_me_user_service_txt.
     */
    class ServiceClickSpan(
        normalColor: Int,
        pressedColor: Int,
        underlineColor: Int,
        backgroundRadius: Int,
        strokeWidth: Int
    ) : QMUITouchableSpan(pressedColor, underlineColor, backgroundRadius, strokeWidth) {
        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_service_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    private fun showAgreeTip() {
        // The tip shakes vertically by 9 dp, and the duration scales with it: at 2 px per dp that
        // is 18 px and 18 × 16 = 288 ms, during which CycleInterpolator(2) runs two full
        // down-and-up swings.
        val shakeDistance = DimenUtils.dp2Px(9)
        val translateAnim = TranslateAnimation(0f, 0f, 0f, shakeDistance.toFloat())
        translateAnim.run {
            interpolator = CycleInterpolator(2.0f)
            duration = shakeDistance * 16L
        }
        findViewById<LinearLayout>(R.id.agree_tip).apply {
            visibility = View.VISIBLE
            startAnimation(translateAnim)
        }
    }

    private fun trackLoginClick(button: String) {
        EventReporter.reportPath(
            "path_login_pop_click", mapOf(
                "source" to source,
                "action" to button
            )
        )
    }

    /**
     * The reason falls back to an empty string, so the event map always has the same four keys.
     */
    private fun trackLoginResult(result: String, method: String, reason: String? = null) {
        EventReporter.reportPath(
            "path_login_pop_result", mapOf(
                "source" to source,
                "result" to result,
                "method" to method,
                "reason" to (reason ?: "")
            )
        )
    }
}
