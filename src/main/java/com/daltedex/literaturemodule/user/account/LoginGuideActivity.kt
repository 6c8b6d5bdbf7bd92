/*
 * Shows a prompt to log in with Facebook or Google, with a header that depends on whether the
 * caller passed a positive coin count. initData fills the header and wires the click listeners,
 * reports a show event and stores a shown flag, which shouldShowGuide then reads so the prompt is
 * not offered again. A login click goes through onClick and startLogin, which require the
 * agreement checkbox and a network connection before handing off to the presenter. The presenter
 * reports back through the LoginListener callbacks, which log the outcome and show toasts. The
 * agreement line carries clickable spans that open the privacy and terms pages in a web view.
 */
package com.daltedex.literaturemodule.user.account

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import app.util.dimen.DimenUtils
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.AccountManager
import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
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
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView

class LoginGuideActivity : BaseMvpFragmentActivity<ILoginPresenter>(), LoginListener, View.OnClickListener {
    /**
     * Read from the "source" extra in initData and falls back to "purchase" when missing; every
     * analytics event here carries it.
     */
    private var source: String = "purchase"
    /**
     * Only its sign matters for layout: a positive value selects the coin header, and zero or less
     * selects the card header.
     */
    private var coins: Int = 0

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun isImmersiveEnabled(): Boolean {
        return true
    }

    override fun getPresenterClass(): Class<LoginPresenter> {
        return LoginPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_login_guide
    }

    override fun setLoading(isLoading: Boolean) {
        AccountManager.getInstance().notifyLogout()
        dismissLoading()
        finish()
    }

    override fun initViews() {
        // QMUI's span-touch text view is set up so the link spans react to taps while touch events
        // are also forced on to the parent.
        findViewById<QMUISpanTouchFixTextView>(R.id.login_agree)?.apply {
            setMovementMethodDefault()
            setNeedForceEventToParent(true)
            text = buildAgreementText(ResUtils.getString2(R.string.joy_mine_033))
        }
    }

    override fun initData() {
        source = intent.getStringExtra("source") ?: "purchase"
        coins = intent.getIntExtra("coins", 0)
        // Example: coins = 50 shows the coin image and the formatted coin tip with 50, and hides
        // the card tip; coins = 0 shows the card image and the styled card tip instead.
        if (coins > 0) {
            findViewById<AppCompatImageView>(R.id.iv_head_pic)
                ?.setBackgroundResource(R.drawable.login_guide_purchase_coin_success)
            findViewById<TextView?>(R.id.tv_coin_tips)?.text =
                getString(R.string.joy_login_005, coins)
            findViewById<TextView?>(R.id.tv_coin_tips)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tv_card_tips)?.visibility = View.GONE
        } else {
            findViewById<AppCompatImageView?>(R.id.iv_head_pic)
                ?.setBackgroundResource(R.drawable.login_guide_purchase_card_success)
            initJoinPoints()
            findViewById<TextView?>(R.id.tv_coin_tips)?.visibility = View.GONE
            findViewById<TextView?>(R.id.tv_card_tips)?.visibility = View.VISIBLE
        }

        bindListeners()
        EventReporter.reportPath(
            "path_login_pop_show",
            mapOf(
                "source" to source)

        )
        // Once this flag is set, shouldShowGuide returns false from then on.
        AppStateCache.setLoginGuideShow(true)
    }

    /**
     * The whole text is grey; only the first occurrence of the label is recoloured, so a repeated
     * label stays grey after its first match.
     */
    private fun initJoinPoints() {
        val text = getString(R.string.joy_login_002)
        val adLabel = getString(R.string.joy_login_003)
        val start = text.indexOf(adLabel)
        val end = start + adLabel.length

        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#818181")), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // indexOf returns -1 when the label is absent, and then the text stays plain grey; e.g. a
        // label of length 5 found at 10 gets colour over 10..15.
        if (start >= 0 && start < spannable.length && end <= spannable.length) {
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#FF7900")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so older
            // devices get the colour without the semi-bold font.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val typeface = TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf")
                spannable.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        findViewById<ManropeRegularTextView>(R.id.tv_card_tips)?.text = spannable
    }

    private fun bindListeners() {
        findViewById<TextView>(R.id.tv_skip)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.login_facebook)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.login_google)?.setOnClickListener(this)
        // Checking the box hides the agreement tip, but unchecking does not bring it back; only
        // shakeAgreeTip makes it visible again.
        findViewById<CheckBox>(R.id.login_check).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<LinearLayout>(R.id.agree_tip)?.setVisibility(View.GONE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Platform sign-in screens return here, and the presenter receives every result whatever
        // the request code.
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // Clicks are dropped while the loading dialog is up and when DoubleClickChecker flags a
        // repeat on the same view within 1000 ms.
        if (isLoadingShowing()) return
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.tv_skip -> {
                // The skip button is logged as the "close" action before the screen closes.
                trackLoginClick("close")
                finish()
            }

            R.id.login_facebook -> {
                startLogin(LoginPlatform.FACEBOOK)
            }

            R.id.login_google -> {
                startLogin(LoginPlatform.GOOGLE)
            }
        }
    }

    private fun trackLoginClick(action: String) {
        EventReporter.reportPath(
            "path_login_pop_click",
            mapOf(
                "source" to source,
                "action" to action))
    }

    private fun startLogin(loginPlatform: LoginPlatform) {
        // The agreement must be accepted before any login
        if (!findViewById<CheckBox>(R.id.login_check).isChecked) {
            shakeAgreeTip()
            return
        }
        // A missing connection only shows a toast; no click event is reported and the presenter is
        // not called.
        if (!NetworkUtils.checkNetworkAvailable()) {
            ToastUtils.showStyledToast(this,
                ResUtils.getString2(R.string.joy_refresh_011)
            )
            return
        }
        // Logged only after both checks pass, so the click event counts only attempts that reach
        // the presenter.
        trackLoginClick(loginPlatform.platformName)
        presenter?.login(this, loginPlatform)
    }

    private fun shakeAgreeTip() {
        // 9 dp in pixels, used both as the distance and to scale the duration: at 3x density that
        // is 27 px and 16 * 27 = 432 ms.
        val moveAmt = DimenUtils.dpToPx(9)
        val anim = TranslateAnimation(0f, 0f, 0f, moveAmt.toFloat())
        // With two cycles, the vertical offset swings back and forth between +moveAmt and -moveAmt
        // twice and ends at rest.
        anim.interpolator = CycleInterpolator(2f)
        anim.duration = 16 * moveAmt.toLong()
        // The tip may have been hidden by the checkbox listener, so it is made visible before it
        // shakes.
        findViewById<LinearLayout>(R.id.agree_tip).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.agree_tip).startAnimation(anim)
    }

    override fun onDestroy() {
        // The presenter is released before the base class tears down the activity.
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back is ignored while the loading dialog is showing, so an ongoing login cannot be left
        // this way.
        if (isLoadingShowing()) return
        super.onBackPressed()
    }

    override fun onLoginSuccess(loginPlatform: LoginPlatform, loginResult: UserInfoResult) {
        trackLoginResult("success", loginPlatform.platformName, null)
    }
    override fun onError(loginPlatform: LoginPlatform, errorMessage: ValueHolder?) {
        trackLoginResult("fail", loginPlatform.platformName, errorMessage?.value)
        dismissLoading()
        // Only a Google failure whose value equals "getGoogleAccount" gets its own message; any
        // other failure, including a null holder, gets the generic one.
        if (loginPlatform == LoginPlatform.GOOGLE && errorMessage?.value == "getGoogleAccount") {
            ToastUtils.showStyledToast(this,
                ResUtils.getString2(R.string.joy_mine_037))
        } else {
            ToastUtils.showStyledToast(this,
                ResUtils.getString2(R.string.joy_mine_038))
        }
    }

    override fun onCancel(loginPlatform: LoginPlatform) {
        trackLoginResult("cancel", loginPlatform.platformName, null)
        dismissLoading()
        ToastUtils.showStyledToast(this,
            ResUtils.getString2(R.string.joy_mine_039))
    }

    /**
     * A null reason becomes "", so each result event carries all four keys.
     */
    private fun trackLoginResult(result: String, method: String, reason: String? = null) {
        EventReporter.reportPath(
            "path_login_pop_result",
            mapOf(
                "source" to source,
                "result" to result,
                "method" to method,
                "reason" to (reason ?: ""))
        )
    }

    private fun buildAgreementText(agreement: String): SpannableString {
        var privacyLabel = ResUtils.getString2(R.string.joy_privacy_001)
        var termsLabel = ResUtils.getString2(R.string.joy_privacy_002)

        // Outside English and Spanish, the labels are searched with 《》 brackets, so the agreement
        // string must contain them in that bracketed form to get links.
        if (!LanguageManager.isEnglishOrSpanish()) {
            privacyLabel = "《$privacyLabel》"
            termsLabel = "《$termsLabel》"
        }
        val linkColor = Color.parseColor("#3C98FF")
        val spannableString = SpannableString(agreement)
        var searchIndex = 0
        // Each match moves searchIndex past itself, so every occurrence gets its own span without
        // overlap, and the loop ends when indexOf returns -1; e.g. a label of length 8 at 12 is
        // spanned over 12..20 and the next search starts at 20.
        do {
            val startIndex = agreement.indexOf(privacyLabel, searchIndex)
            if (startIndex > -1) {
                searchIndex = startIndex + privacyLabel.length
                spannableString.setSpan(
                    PrivacyPolicySpan(
                        linkColor,
                        linkColor,
                        linkColor,
                        -1,
                        -1
                    ),
                    startIndex, searchIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        } while (startIndex > -1)
        // Reset so the terms label is searched from the start of the text, independent of where
        // the privacy matches ended.
        searchIndex = 0
        do {
            val startIndex = agreement.indexOf(termsLabel, searchIndex)
            if (startIndex > -1) {
                searchIndex = startIndex + termsLabel.length
                spannableString.setSpan(
                    ServiceTermsSpan(
                        linkColor,
                        linkColor,
                        linkColor,
                        -1,
                        -1
                    ),
                    startIndex,
                    searchIndex,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        } while (startIndex > -1)
        return spannableString
    }

    /**
     * A tap opens the privacy page in the in-app web view, using the URL from a string resource;
     * only the last four constructor arguments reach QMUITouchableSpan.
     */
    class PrivacyPolicySpan(
        linkColor: Int,
        strokeColor: Int,
        solidColor: Int,
        normalBackgroundColor: Int,
        pressedBackgroundColor: Int
    ) : QMUITouchableSpan(
        strokeColor, solidColor, normalBackgroundColor, pressedBackgroundColor
    ) {

        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_privacy_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    /**
     * Works like PrivacyPolicySpan but opens the service terms URL from its own string resource.
     */
    class ServiceTermsSpan(
        linkColor: Int,
        strokeColor: Int,
        solidColor: Int,
        normalBackgroundColor: Int,
        pressedBackgroundColor: Int
    ) : QMUITouchableSpan(
        strokeColor, solidColor, normalBackgroundColor, pressedBackgroundColor
    ) {

        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_service_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    companion object {
        /**
         * True only when no one is logged in, no more than 7 days have passed since first
         * activity, and the guide has not been shown; e.g. logged out on day 5 and never shown
         * gives true, while day 8 gives false.
         */
        fun shouldShowGuide(): Boolean {
            if (Account2.isLoggedIn()) return false
            if (ActiveDayTracker.getDaysSinceFirstActive() > 7) return false
            return !AppStateCache.isLoginGuideShow()
        }
    }
}
