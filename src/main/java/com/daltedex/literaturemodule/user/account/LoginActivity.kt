/*
 * Shows a login screen that signs the user in with Facebook or Google once the agreement checkbox
 * is ticked. initViews builds the agreement text with clickable privacy and service titles, and
 * initData reads the "source" extra, wires the click listeners and reports a show event. A tap
 * goes through onClick and loginWith, which check the checkbox and the network before handing off
 * to the presenter. The presenter answers through the LoginListener callbacks, which report the
 * outcome and show toasts. The source field is shared by every analytics event.
 */
package com.daltedex.literaturemodule.user.account

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

import com.daltedex.dialer.base.account.AccountManager
import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.ValueHolder
import com.daltedex.literaturemodule.user.account.login.LoginListener
import com.daltedex.literaturemodule.user.account.login.ILoginPresenter
import com.daltedex.literaturemodule.user.account.presenter.LoginPresenter
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.qmuiteam.qmui.span.QMUITouchableSpan
import app.util.dimen.DimenUtils
import kotlinx.android.synthetic.main.act_login.*

class LoginActivity : BaseMvpFragmentActivity<ILoginPresenter>(), LoginListener, View.OnClickListener {

    companion object

    // Stays "me" when the launching intent has no "source" extra, and is sent as the "source" key
    // of every reported event.
    private var source: String = "me"

    override fun getPresenterClass(): Class<LoginPresenter> {
        return LoginPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_login
    }

    override fun setTopSpaceWithCutout(view: View?) {}
    override fun shouldApplyStatusBar(): Boolean = false
    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    // Whatever the flag's value, this notifies logout, hides the loading state and closes the
    // screen.
    override fun setLoading(loading: Boolean) {
        AccountManager.getInstance().notifyLogout()
        dismissLoading()
        finish()
    }

    override fun initViews() {
        loginAgree.run {
            typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
            setMovementMethodDefault()
            setNeedForceEventToParent(true)
            text = buildAgreementText(ResUtils.getString2(R.string.joy_mine_033))
        }
    }

    override fun initData() {
        source = intent.getStringExtra("source") ?: "me"
        ivClose.setOnClickListener(this)
        loginFacebook.setOnClickListener(this)
        loginGoogle.setOnClickListener(this)
        // Ticking the box hides the agreement tip, while unticking leaves its visibility
        // unchanged.
        loginCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                agreeTip?.visibility = View.GONE
            }
        }
        // Runs after source is read, so the show event carries the real source.
        reportPopShow()
    }

    override fun onPreInit() {
        window.setDimAmount(0.7f)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result to the presenter after the base handling.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is ignored while loading, so a login in progress cannot be left this way.
        if (isLoading()) return
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        // A tap is dropped while loading or when DoubleClickChecker flags it as a repeat within
        // 1000.
        if (isLoading() || DoubleClickChecker.isDoubleClick(1000, v)) return
        when (v?.id) {
            R.id.ivClose -> {
                reportPopClick("close")
                finish()
            }
            R.id.loginFacebook -> loginWith(LoginPlatform.FACEBOOK)
            R.id.loginGoogle -> loginWith(LoginPlatform.GOOGLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    // Success only reports the result and neither dismisses the loading state nor closes the
    // screen here.
    override fun onLoginSuccess(platform: LoginPlatform, user: UserInfoResult) {
        reportLoginResult("success", platform.platformName)
    }

    override fun onError(platform: LoginPlatform, error: ValueHolder?) {
        reportLoginResult("fail", platform.platformName, error?.value)
        dismissLoading()
        // Only a Google failure whose reason is "getGoogleAccount" gets the joy_mine_037 toast.
        // Any other error, including a null holder, gets joy_mine_038.
        if (platform == LoginPlatform.GOOGLE && error?.value == "getGoogleAccount") {
            ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_mine_037))
        } else {
            ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_mine_038))
        }
    }

    override fun onCancel(platform: LoginPlatform) {
        reportLoginResult("cancel", platform.platformName)
        dismissLoading()
        ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_mine_039))
    }

    private fun reportPopShow() {
        EventReporter.reportPath("path_login_pop_show", mapOf("source" to source))
    }

    private fun reportPopClick(action: String) {
        EventReporter.reportPath("path_login_pop_click", mapOf("source" to source, "action" to action))
    }

    // A null reason is sent as an empty string, so the map always carries all four keys.
    private fun reportLoginResult(result: String, method: String, reason: String? = null) {
        EventReporter.reportPath(
            "path_login_pop_result",
            mapOf("source" to source, "result" to result, "method" to method, "reason" to (reason ?: ""))
        )
    }

    private fun loginWith(platform: LoginPlatform) {
        // The checks run in order: agreement first, then network, then the click report. A
        // rejected tap therefore reports nothing and never reaches the presenter.
        if (!loginCheck.isChecked) {
            shakeAgreeTip()
            return
        }

        if (!NetworkUtils.instance.checkNetworkAvailable()) {
            ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_refresh_011))
            return
        }
        reportPopClick(platform.platformName)
        presenter?.login(this, platform)
    }

    private fun shakeAgreeTip() {
        // The duration scales with the pixel distance. For example, 9 dp at 3x density is 27 px,
        // which gives 27 × 16 = 432 ms. CycleInterpolator(2) swings the tip twice along the
        // vertical axis.
        val shakeDistance = DimenUtils.dpToPx(9)
        TranslateAnimation(0F, 0F, 0F, shakeDistance.toFloat()).apply {
            interpolator = CycleInterpolator(2F)
            duration = shakeDistance * 16L
        }.let {
            // The tip is made visible before the shake, since it may have been hidden by ticking
            // the box earlier.
            agreeTip.visibility = View.VISIBLE
            agreeTip.startAnimation(it)
        }
    }

    // Makes every occurrence of the privacy and service titles in the text clickable.
    private fun buildAgreementText(agreement: String): SpannableString {
        var tip1 = ResUtils.getString2(R.string.joy_privacy_001)
        var tip2 = ResUtils.getString2(R.string.joy_privacy_002)
        if (!LanguageManager.instance.isEnglishOrSpanish()) {
            tip1 = "\u300a${tip1}\u300b"
            tip2 = "\u300a${tip2}\u300b"
        }

        val color1 = Color.parseColor("#3C98FF")
        return SpannableString(agreement).apply {
            var index = 0
            // Each search starts at the end of the previous match, and indexOf returning -1 ends
            // the loop. For example, a 4-character title found at 10 is spanned over 10..14, and
            // the search resumes at 14.
            while (index > -1) {
                index = agreement.indexOf(tip1, index)
                if (index > -1) {
                    val end = index + tip1.length
                    setSpan(
                        getClickableSpan(color1, R.string.about_me_user_privacy_txt),
                        index, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    index = end
                }
            }

            // The index is reset so the service title is searched from the start of the same
            // string, and its spans sit alongside the privacy ones.
            index = 0
            while (index > -1) {
                index = agreement.indexOf(tip2, index)
                if (index > -1) {
                    val end = index + tip2.length
                    setSpan(
                        getClickableSpan(color1, R.string.about_me_user_service_txt),
                        index, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    index = end
                }
            }
        }
    }

    // The same colour is used for the normal and pressed text, with -1 passed for both
    // backgrounds. A click resolves tipRes to a string and opens it in the native web view.
    private fun getClickableSpan(color: Int, tipRes: Int) = object : QMUITouchableSpan(
        color, color, -1, -1
    ) {
        override fun onSpanClick(widget: View) {
            val tip = ResUtils.getString2(tipRes)
            ActivityLauncher.startNativeWebView(widget.context, tip)
        }
    }

}
