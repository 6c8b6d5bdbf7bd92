/*
 * Asks the user to turn on notifications and reports show and click events through EventReporter.
 * onViewCreated reports the show event and then branches on whether notifications are already
 * enabled. If they are, the title and button text use one pair of strings and the button shows a
 * toast and closes the dialog. If they are not, the button sets waitingPermission and opens the
 * system notification settings. On the next onResume, the dialog checks again: it reports success
 * and closes, or it shows a toast and stays open.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.utils.TextFitter
import com.dorvitec.business.wwkk

class BookCoinNoAdCardNotiDialog : BaseDialogFragment() {

    companion object NoAdCardDialogLauncher {
        fun show(fm: FragmentManager) {
            // Looking up the tag stops a second copy from opening while one is already attached to
            // this FragmentManager.
            if (fm.findFragmentByTag("BookCoinNoAdCardNotiDialog") != null) {
                return
            }
            BookCoinNoAdCardNotiDialog()
                .show(fm, "BookCoinNoAdCardNotiDialog")
        }
    }

    /**
     * Set just before leaving for the settings screen and cleared by the next onResume, so the
     * permission check runs once for each trip.
     */
    private var waitingPermission = false
    /**
     * Shared by every event this dialog reports, and keys are overwritten rather than reset. For
     * example, notification_success still carries source 4 and the action 1 set by the button.
     */
    private val statParams = mutableMapOf<String, Any>()

    override fun getLayoutId(): Int = R.layout.dialog_no_ad_card_noti

    override fun setupWindow() {
        dialog?.window?.run {
            setDimAmount(0.5f)
            applyWindowStyle(this)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before the content view is added, so this runs
        // before super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (waitingPermission) {
            // The flag is cleared first, so a later resume that did not come from settings does
            // not repeat the check or its toast.
            waitingPermission = false
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.appContext())) {
                EventReporter.reportPath("notification_success", statParams)
                Toast.makeText(context, R.string.joy_no_ad_card_020, Toast.LENGTH_SHORT)
                    .show()
                // dismissAllowingStateLoss lets the dialog close even if its state has already
                // been saved.
                dismissAllowingStateLoss()
            } else {
                Toast.makeText(context, R.string.joy_no_ad_card_021, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view?.findViewById<AppCompatImageView>(R.id.iv_close)
            ?.setOnClickListener {
                statParams["action"] = 2
                EventReporter.reportPath("notification_click", statParams)
                dismissAllowingStateLoss()
            }

        // source is set before the first report, so the show event and every later click carry it.
        statParams["source"] = 4
        EventReporter.reportPath("notification_show", statParams)

        if (NotificationPermissionUtils.isNotificationEnabled(wwkk.appContext())) {
            this.view?.findViewById<ManropeBoldTextView>(R.id.tv_title)
                ?.setText(ResUtils.getString(R.string.joy_no_ad_card_015))
            this.view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_noti_action)
                ?.run {
                    val actionString = ResUtils.getString(R.string.joy_no_ad_card_016)
                    setText(actionString)
                    TextFitter.fitTextSize(this, actionString, 15f, 10f, 210f)
                }
            this.view?.findViewById<LinearLayout>(R.id.ll_noti_button)
                ?.setOnClickListener {
                    ToastUtils.show(R.string.joy_no_ad_card_019)
                    dismissAllowingStateLoss()
                }
        } else {
            this.view?.findViewById<ManropeBoldTextView>(R.id.tv_title)
                ?.setText(ResUtils.getString(R.string.joy_no_ad_card_017))
            this.view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_noti_action)
                ?.setText(ResUtils.getString(R.string.joy_no_ad_card_018))
            this.view?.findViewById<LinearLayout>(R.id.ll_noti_button)
                ?.setOnClickListener {
                    activity?.let {
                        // Nothing happens when the dialog is detached from an activity, because
                        // the flag, report and settings launch all sit inside the let.
                        waitingPermission = true
                        statParams["action"] = 1
                        EventReporter.reportPath("notification_click", statParams)
                        NotificationPermission.openNotificationSettings(it)
                    }
                }
        }
    }

}
