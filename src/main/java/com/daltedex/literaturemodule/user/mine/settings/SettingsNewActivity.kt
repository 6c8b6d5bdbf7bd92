/*
 * A settings screen for language, notifications, personalized recommendations, account deletion
 * and logout. initViews wires the back button and shows logout only for a logged-in account.
 * initData fills in the language label and both switch images, then reports page-show events.
 * onClick routes each row tap, but first drops taps made while loading or caught by the
 * double-click check. The notification switch is re-read in onResume after the user has tapped it,
 * and on permission results with code 100. The recommendation switch reads and writes
 * DisableCustomRecDialog.customRecOn.
 */
package com.daltedex.literaturemodule.user.mine.settings

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.LanguageType
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.user.LanguageActivity
import com.daltedex.literaturemodule.user.account.DeleteAccountActivity
import com.daltedex.literaturemodule.user.account.LogoutConfirmDialog
import com.daltedex.literaturemodule.user.account.model.AccountHandler
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class SettingsNewActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract, View.OnClickListener {

    override fun getPresenterClass(): Class<out ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    private fun logout() {
        // Connectivity is checked first, so an offline attempt only shows a toast and never raises
        // the loading overlay.
        if (!NetworkUtils.checkNetworkAvailable()) {
            ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_refresh_011))
            return
        }
        showLoading()
        // The loading overlay is dismissed in both outcomes. Success closes the screen; failure
        // keeps it open with an error toast.
        AccountHandler.logout(this) { isSuccess ->
            dismissLoading()
            if (isSuccess) {
                finish()
            } else {
                ToastUtils.showStyledToast(this, ResUtils.getString2(R.string.joy_mine_040))
            }
        }
    }

    //更新个性化推荐开关UI
    private fun updateCustomRecSwitch(): Boolean {
        // Only redraws the image from the stored flag and never changes it. The returned state
        // lets a click handler know which direction the tap means before acting.
        val isOpen = DisableCustomRecDialog.customRecOn
        if (isOpen) {
            findViewById<AppCompatImageView>(R.id.switch_custom_rec)
                .setImageResource(R.drawable.shape_setting_switch_on)
        } else {
            findViewById<AppCompatImageView>(R.id.switch_custom_rec)
                .setImageResource(R.drawable.shape_setting_switch_off)
        }
        return isOpen
    }

    private fun updateLanguageText() {
        val currentLanguage = LanguageManager.currentLanguageType
        // Any language type not listed falls back to the English label, the same as ENGLISH.
        val txtId = when (currentLanguage) {
            LanguageType.TRADITIONAL_CHINESE -> R.string.joy_language_100
            LanguageType.SIMPLE_CHINESE -> R.string.joy_language_101
            LanguageType.ENGLISH -> R.string.joy_language_102
            LanguageType.SPANISH -> R.string.joy_language_103
            else -> R.string.joy_language_102
        }
        findViewById<ManropeRegularTextView>(R.id.txt_language).text = getString(txtId)
    }

    /**
     * Never reset once set, so every later onResume re-reads the permission and may report
     * notification_success again.
     */
    private var notificationToggled = false //点击通知开关后置为true，onResume时刷新状态
    /**
     * Names the change a tap would make, based on the last observed state: on_to_off when enabled,
     * off_to_on otherwise. It is filled in by the first updateNotificationSwitch call in initData.
     */
    private var notificationAction = ""
    private fun updateNotificationSwitch(): Boolean {
        val isOpen =
            NotificationPermission.isNotificationEnabled(this)
        if (isOpen) {
            findViewById<AppCompatImageView>(R.id.switch_notification)
                .setImageResource(R.drawable.shape_setting_switch_on)
            notificationAction = "on_to_off"
        } else {
            findViewById<AppCompatImageView>(R.id.switch_notification)
                .setImageResource(R.drawable.shape_setting_switch_off)
            notificationAction = "off_to_on"
        }
        return isOpen
    }

    override fun getLayoutResId() = R.layout.act_settings_new

    override fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Logout is wired only for a logged-in account; otherwise the row is hidden and has no
        // listener.
        if (Account2.isLoggedIn()) {
            findViewById<ManropeRegularTextView>(R.id.settings_logout).visibility = View.VISIBLE
            findViewById<ManropeRegularTextView>(R.id.settings_logout).setOnClickListener(this)
        } else {
            findViewById<ManropeRegularTextView>(R.id.settings_logout).visibility = View.GONE
        }
    }

    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        updateLanguageText()
        val notificationOn = updateNotificationSwitch()
        val customRecOn = updateCustomRecSwitch()
        findViewById<ConstraintLayout>(R.id.settings_language).setOnClickListener(this@SettingsNewActivity)
        findViewById<ConstraintLayout>(R.id.settings_notification).setOnClickListener(this@SettingsNewActivity)
        findViewById<ConstraintLayout>(R.id.settings_delete).setOnClickListener(this@SettingsNewActivity)
        findViewById<ConstraintLayout>(R.id.settings_custom_rec).setOnClickListener(this@SettingsNewActivity)

        // Both events use the states just drawn by the two update calls, so the reported values
        // match what the screen shows.
        EventReporter.reportPath("setting_page_show", mapOf("notification" to (if (notificationOn) "on" else "off"), "is_switch" to if (customRecOn) 1 else 0))
        EventReporter.reportPath("notification_show", mapOf("source" to 2, "notification" to if (notificationOn) "on" else "off"))
    }
    override fun onBackPressed() {
        // Back is swallowed while the loading overlay is up, so the screen cannot be left during a
        // logout request.
        if(isLoadingShowing()){
            return
        }
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if(isLoadingShowing()){
            return
        }
        // The view and a 1000 ms window go to DoubleClickChecker; a true result drops this tap.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            //打开语言设置页面
            R.id.settings_language -> {
                val intent = Intent(this, LanguageActivity::class.java)
                // NEW_TASK is required because the start goes through the application context
                // rather than this activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppUtils.getContext().startActivity(intent)
            }
            //打开通知权限设置引导页
            R.id.settings_notification -> {
                // Set before the permission flow leaves the screen, so onResume knows to re-read
                // the real state when the user returns.
                notificationToggled = true
                NotificationPermission.requestNotificationPermission(this)
                // notificationAction was computed before this tap, so it records the intended
                // change, not its result.
                EventReporter.reportValue("setting_notification_switch", "action", notificationAction)
                EventReporter.reportPath("notification_click", mapOf("source" to 2, "noti_action" to notificationAction))
            }
            //删除账号
            R.id.settings_delete -> {
                EventReporter.recordUsage("setting_delete_account_click")
                val intent = Intent(this, DeleteAccountActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppUtils.getContext().startActivity(intent)
            }
            //退出登录
            R.id.settings_logout -> {
                EventReporter.recordUsage("setting_logout_click")
                // Logout runs only if the user confirms; both answers are reported.
                LogoutConfirmDialog.show(supportFragmentManager) { isLogout ->
                    EventReporter.reportPath("setting_logout_pop_click", mapOf("action" to if (isLogout) "logout" else "cancel"))
                    if (isLogout) {
                        logout()
                    }
                }
            }
            //开关个性化推荐内容
            R.id.settings_custom_rec -> {
                // Example: with the flag on, isOpen is true, the event is on_to_off and the dialog
                // opens; only a sure answer writes false and redraws. With the flag off, it is
                // written true at once with no dialog.
                val isOpen = updateCustomRecSwitch()
                EventReporter.reportValue("setting_recommend_switch_action", "action", if (isOpen) "on_to_off" else "off_to_on")
                if (isOpen) {
                    DisableCustomRecDialog.show(supportFragmentManager) {
                        if (it) {
                            DisableCustomRecDialog.customRecOn = false
                            updateCustomRecSwitch()
                        }
                    }
                } else {
                    DisableCustomRecDialog.customRecOn = true
                    updateCustomRecSwitch()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100 refreshes the switch; results for other codes leave it unchanged.
        if (requestCode == 100)
            updateNotificationSwitch()
    }

    override fun onResume() {
        super.onResume()
        if (notificationToggled) {
            // Because this runs on every resume after the first tap, notification_success is
            // reported whenever the permission is found enabled, not only when it has just
            // changed.
            val isSuccess = updateNotificationSwitch()
            if (isSuccess)
                EventReporter.reportValue("notification_success", "source", 2)
        }
    }
}
