/*
 * Shows an account-deletion screen. initViews builds a bulleted list of warning lines inside the
 * warnContent ConstraintLayout, and initData wires up the three buttons. Taps are ignored while
 * loading is shown or when DoubleClickChecker treats them as repeats. The delete button opens
 * DeleteAccountConfirmDialog; on confirmation, handlerDelete calls AccountHandler.deleteAccount
 * and either opens the home screen or shows a failure toast. accountId is filled in initViews and
 * later read by the success toast and popup analytics, so initViews must run before any click.
 */
package com.daltedex.literaturemodule.user.account

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.user.account.model.AccountHandler
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils

class DeleteAccountActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract, View.OnClickListener {

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutResId(): Int = R.layout.act_delete_account

    private var accountId = ""

    override fun initViews() {
        // The nickname is captured once here and reused later by the handlerDelete success toast
        // and by trackPopupClick.
        accountId = UserInfoManager.getNickName()
        listOf(
            ResUtils.getString2(R.string.joy_mine_017),
            ResUtils.getString2(R.string.joy_mine_018),
            ResUtils.getString2(R.string.joy_mine_019),
            ResUtils.getString2(R.string.joy_mine_020)
        ).also { lines ->
            // Each line is anchored below the previous one
            var anchorId = findViewById<View>(R.id.warnContentTop).id
            lines.forEachIndexed { index, s ->
                anchorId = addWarnLine(s, anchorId, index == 0)
            }
        }
    }

    override fun initData() {
        findViewById<ManropeSemiBoldTextView>(R.id.goBack).setOnClickListener(this)
        findViewById<ManropeSemiBoldTextView>(R.id.deleteAccount).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onBackPressed() {
        // Back is blocked while loading is visible, so the screen stays open until the
        // deleteAccount callback calls dismissLoading.
        if (isLoadingShowing()) return
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (isLoadingShowing()) return
        // A tap on the same view that DoubleClickChecker judges to fall within 1000 ms is dropped
        // before any tracking or navigation happens.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.goBack -> {
                trackPageClick("cancel")
                finish()
            }
            R.id.iv_back -> {
                trackPageClick("back")
                finish()
            }
            R.id.deleteAccount -> {
                trackPageClick("delete")
                // The page click is logged before the dialog opens, and the popup choice is logged
                // in the callback. Only a true result goes on to deletion.
                DeleteAccountConfirmDialog.show(supportFragmentManager) { isConfirmed ->
                    trackPopupClick(if (isConfirmed) "delete" else "cancel")
                    if (isConfirmed) {
                        handlerDelete()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Adds one warning line plus its bullet dot and returns the new line's id for chaining. The
     * first line spans the parent with a 20dp start margin. Each later line takes its start and
     * end from the previous line, so it inherits that indent, and sits 21dp below it.
     */
    private fun addWarnLine(text: String, topTo: Int, isFirst: Boolean): Int {
        val textView = ManropeRegularTextView(this).apply {
            // A generated id is required because the next line and this line's bullet both refer
            // to it in their constraints.
            id = View.generateViewId()
            setTextColor(Color.parseColor("#515151"))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            setLineHeight(DimenUtils.dpToPx(21))
            this.text = text
            // A width of 0 with both start and end constraints makes the text fill the space
            // between its anchors and wrap there.
            layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                if (isFirst) {
                    marginStart = DimenUtils.dpToPx(20)
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                } else {
                    topMargin = DimenUtils.dpToPx(21)
                    startToStart = topTo
                    endToEnd = topTo
                }
                topToBottom = topTo
            }
        }
        findViewById<ConstraintLayout>(R.id.warnContent).addView(textView)
        // Bullet dot placed to the left of the line
        View(this).apply {
            // The bullet is an 8dp square placed 8dp below the text's top and 12dp to the left of
            // its start edge (endToStart).
            layoutParams = ConstraintLayout.LayoutParams(DimenUtils.dpToPx(8), DimenUtils.dpToPx(8)).apply {
                topMargin = DimenUtils.dpToPx(8)
                marginEnd = DimenUtils.dpToPx(12)
                topToTop = textView.id
                endToStart = textView.id
            }
            setBackgroundResource(R.drawable.shape_welfare_tip_point)
        }.also {
            findViewById<ConstraintLayout>(R.id.warnContent).addView(it)
        }
        return textView.id
    }

    /**
     * When offline, a toast is shown and nothing else happens, so loading is never shown.
     * Otherwise loading blocks taps and back until the callback runs.
     */
    private fun handlerDelete() {
        if (!NetworkUtils.checkNetworkAvailable()) {
            ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_refresh_011))
            return
        }
        showLoading()
        AccountHandler.deleteAccount(this) { isSuccess ->
            dismissLoading()
            if (isSuccess) {
                ActivityLauncher.openHomeActivity()
                ToastUtils.showStyledToast(
                    this,
                    String.format(ResUtils.getString2(R.string.joy_mine_042), accountId)
                )
            } else {
                ToastUtils.showStyledToast(
                    this,
                    ResUtils.getString2(R.string.joy_mine_041)
                )
            }
        }
    }

    private fun trackPageClick(action: String) {
        EventReporter.reportPath("setting_delete_account_page_click", mapOf(
            "action" to action,
        ))
    }

    /**
     * "type" is the login platform for a logged-in account and the literal "visitor" otherwise.
     */
    private fun trackPopupClick(action: String) {
        EventReporter.reportPath("setting_delete_account_pop_click", mapOf(
            "action" to action,
            "account" to accountId,
            "type" to if (Account2.isLoggedIn()) {
                Account2.getPlatform()
            } else {
                "visitor"
            },
        ))
    }
}
