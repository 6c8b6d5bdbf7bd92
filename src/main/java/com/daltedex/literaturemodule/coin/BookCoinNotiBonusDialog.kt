/*
 * Offers a coin bonus for turning on notifications, and shows it at most once. shouldShow runs a
 * chain of checks: feature flag, purchase status, current permission, bonus amount and a stored
 * shown flag. show guards against a duplicate tag and a non-positive bonus, then saves the shown
 * flag that shouldShow reads afterwards. onViewCreated reports a show event and puts the bonus
 * into the tip text. Both the close icon and the button report a click and close the dialog; the
 * button also opens the notification settings.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.dorvitec.business.wwkk

class BookCoinNotiBonusDialog : BaseDialogFragment() {

    companion object NotiBonusDialogLauncher {
        /**
         * Any failed check returns false at once. For example, with the feature on, no purchase,
         * notifications off, a bonus of 30 and no saved flag, it returns true; a bonus of 0
         * returns false.
         */
        fun shouldShow(): Boolean {
            if (!EzUtil.enableNotiBonus) return false
            if (BookCoinDelegate.isPurchased()) return false
            // 通知栏已打开
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.appContext())) return false
            // 福利值 > 0
            val bonus = WelfareManager.getNotificationDetail()?.extraNotiBonus ?: 0
            if (bonus <= 0) return false
            return !AppStateCache.isNotiBonusDialogShow()
        }

        /** Callers reach the companion as `launcher` too. */
        val launcher: NotiBonusDialogLauncher get() = this

        /**
         * Alias for shouldShow, returning the same result.
         */
        fun canShow(): Boolean = shouldShow()

        /**
         * The bonus is passed in separately from shouldShow, so it is checked again here and
         * non-positive values open nothing.
         */
        fun show(fm: FragmentManager, bonus: Int) {
            if (fm.findFragmentByTag("BookCoinNotiBonusDialog") != null) {
                return
            }
            if (bonus <= 0) return
            BookCoinNotiBonusDialog()
                .apply { bonusAmount = bonus }
                .show(fm, "BookCoinNotiBonusDialog")
            // The flag is saved only after both guards pass, and it does not depend on how the
            // user responds. After this, shouldShow returns false.
            AppStateCache.setNotiBonusDialogShow(true)
        }
    }

    private var bonusAmount: Int = 0
    private val statParams = mutableMapOf<String, Any>()

    override fun getLayoutId(): Int = R.layout.dialog_coin_noti_bonus

    override fun setupWindow() {
        dialog?.window?.run {
            setDimAmount(0.7f)
            applyWindowStyle(this)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        statParams["source"] = 8
        EventReporter.reportPath("notification_show", statParams)

        this.view?.findViewById<ManropeRegularTextView>(R.id.tv_tips)
            ?.text = Html.fromHtml(ResUtils.formatString(R.string.joy_coin_027, bonusAmount))

        this.view?.findViewById<AppCompatImageView>(R.id.iv_close)
            ?.setOnClickListener {
                // The close icon reports action 2 and the button reports action 1, each together
                // with source 8.
                statParams["action"] = 2
                EventReporter.reportPath("notification_click", statParams)
                dismissAllowingStateLoss()
            }
        this.view?.findViewById<ManropeBoldTextView>(R.id.tv_btn)
            ?.setOnClickListener {
                activity?.let {
                    statParams["action"] = 1
                    EventReporter.reportPath("notification_click", statParams)
                    // The activity is captured as it before the dialog closes, so it can still
                    // launch the settings screen.
                    dismissAllowingStateLoss()
                    NotificationPermission.openNotificationSettings(it)
                }
            }
    }

}
