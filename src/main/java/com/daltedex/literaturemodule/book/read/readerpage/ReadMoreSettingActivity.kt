/*
 * Shows a screen with more reader settings: the screen-lock time and an auto-unlock switch, all
 * themed with the colours of the current ReaderSettings page style. initData fills in the current
 * values and reports a page-show event, and initTitleBar sets up the title bar, then applies the
 * style and binds the lock-time row. Tapping the row opens a ReadSettingItemDialog, and choosing
 * an entry posts a KeyValue on RxEventBus and updates the label on this screen. Some entries first
 * require permission to write system settings.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpAppCompatActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.TitleBar
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.dialog.ReadSettingItemDialog
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.book.read.view.swith.OnOffView
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.utils.DrawableUtils

class ReadMoreSettingActivity : BaseMvpAppCompatActivity<MvpBinder>()
    , MvpContract {
    /**
     * The screen uses the base ModelBoundPresenter and has no presenter of its own.
     */
    override fun registerPresenter(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutId(): Int = R.layout.activity_read_more_setting
    override fun getTitleBarView(): View {
        return findViewById<TitleBar>(R.id.titlebarWhite)
    }

    override fun initData() {
        // The label is read from ReaderSettings, and the switch starts from the value stored by
        // BookCoinDelegate.
        findViewById<ManropeMediumTextView>(R.id.tv_lock_value).text = formatLockTime()
        findViewById<OnOffView>(R.id.sv_auto_unlock).setDefOff(BookCoinDelegate.isAutoUnlock())
        findViewById<OnOffView>(R.id.sv_auto_unlock).setCheckBoxCall(AutoUnlockListener)
        // The event carries the raw lockTime value, and auto_unlock as 1 or 0.
        EventReporter.reportPath("path_more_page_show", mapOf("screen" to ReaderSettings.instance.lockTime, "auto_unlock" to if (BookCoinDelegate.isAutoUnlock()) 1 else 0))
    }

    override fun initTitleBar() {
        findViewById<TitleBar>(R.id.titlebarWhite).let {
            it.title.text = getString(R.string.joy_reader_026)
            it.isLeftImageVisible = true
            it.setUpLeftImage(object : TitleBar.OnLeftClickListener {
                override fun onClick(): Boolean {
                    // After finishing the activity, the click listener returns false.
                    finish()
                    return false
                }

            })
            // The back icon, title text and status bar all use the page-style colours, so they
            // match the reading page.
            it.setLeftImage(ResUtils.getDrawable(R.drawable.icon_read_back)?.let { src ->
                DrawableUtils.tintDrawable(src, ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
            })
            it.setTitleColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
            it.background = ResUtils.getDrawable(ReaderSettings.instance.pageStyle.pageColor.color4)
        }
        applyPageStyle()
        bindLockTimeClick()
    }

    override fun setStatusBarColor() {
        // Uses color4, the same colour as the title bar background.
        StatusBarUtil.setStatusBarColor(this, ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color4))
    }

    override fun isStatusBarLight(): Boolean = false

    private fun applyPageStyle() {
        ReaderSettings.instance.pageStyle.let { style ->
            findViewById<LinearLayout>(R.id.root).let {
                it.background = ResUtils.getDrawable(style.bgColor)
            }
            DrawableUtils.tintImageResource(this, findViewById(R.id.arrow_lock_time), R.drawable.novel_set_back, style.pageColor.colorexp)
            findViewById<ManropeRegularTextView>(R.id.tv_lock_time).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
            findViewById<ManropeMediumTextView>(R.id.tv_lock_value).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
            findViewById<ManropeRegularTextView>(R.id.tv_auto_unlock).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
            findViewById<View>(R.id.line1).background = ResUtils.getDrawable(style.pageColor.colorexp30)
            findViewById<View>(R.id.line2).background = ResUtils.getDrawable(style.pageColor.colorexp30)
            findViewById<View>(R.id.line3).background = ResUtils.getDrawable(style.pageColor.colorexp30)
            findViewById<OnOffView>(R.id.sv_auto_unlock).setOnColor(ResUtils.getColor(style.pageColor.colorexp))
            findViewById<OnOffView>(R.id.sv_auto_unlock).setOffColor(ResUtils.getColor(style.pageColor.colorexp10))
        }
    }

    /**
     * Only the exact millisecond values listed here get their own label; e.g. 600000 ms (10
     * minutes) formats joy_reader_029 with 10. Any other value gets the joy_reader_030 text.
     */
    private fun formatLockTime() = when (ReaderSettings.instance.lockTime) {
        -1000L -> ResUtils.getString2(R.string.joy_reader_028)
        300000L -> String.format(ResUtils.getString2(R.string.joy_reader_029), 5)
        600000L -> String.format(ResUtils.getString2(R.string.joy_reader_029), 10)
        1800000L -> String.format(ResUtils.getString2(R.string.joy_reader_029), 30)
        else -> ResUtils.getString2(R.string.joy_reader_030)
    }

    private fun bindLockTimeClick() {
        findViewById<RelativeLayout>(R.id.rl_lock_time).let {
            it.setOnClickListener(LockTimeClickListener(this))
        }
    }

    private object AutoUnlockListener : OnOffView.CheckChangeListener {
        override fun onCheckedChanged(isChecked: Boolean) {
            // The switch was set with setDefOff from the auto-unlock flag, and the stored flag is
            // the negation of isChecked.
            EventReporter.reportValue("path_more_auto_unlock_click", "click", if (isChecked) "on_to_off" else "off_to_on")
            BookCoinDelegate.setAutoUnlock(isChecked.not())
        }
    }

    private class LockTimeClickListener(private val activity: ReadMoreSettingActivity) : View.OnClickListener {

        private class LockTimeSelectListener(private val dialog: ReadSettingItemDialog, private val listener: LockTimeClickListener) : ReadSettingItemDialog.OnLockTimeSelectListener {
            override fun onLockTimeSelected(position: Int, selectItem: String) {
                // 选项0和4无需系统设置写入权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (position != 0 && position != 4)) {
                    if (!Settings.System.canWrite(dialog.context)) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + listener.activity.packageName)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If the permission screen resolves, it is opened and the choice is
                        // dropped until the user selects again. If it does not resolve, the choice
                        // is applied anyway.
                        if (intent.resolveActivity(listener.activity.packageManager) != null) {
                            dialog.startActivity(intent)
                            return
                        }
                    }
                }
                EventReporter.reportValue("path_read_setting", "key_read", "click_lock_time_$position")
                val value = KeyValue().apply {
                    // Listeners on RxEventBus can tell this message apart by requestCode; the
                    // selected position is passed as a string in key.
                    requestCode = "20002"
                    key = position.toString()
                }
                RxEventBus.getDefault().post(value)
                (dialog.context as Activity).findViewById<TextView>(R.id.tv_lock_value)?.text = selectItem
            }

        }

        override fun onClick(v: View?) {
            // A fresh dialog is built on every click and given the current lock-time label; the
            // empty tag means it is not looked up again later.
            val dialog = ReadSettingItemDialog()
            dialog.addItem(activity.formatLockTime())
            dialog.setListener(LockTimeSelectListener(dialog, this))
            dialog.show(activity.supportFragmentManager, "")
        }
    }
}
