/*
 * Shows a list of options passed in by the caller, marks the one that matches the current reader
 * setting, and returns the tapped option as the activity result. readExtras fills title and
 * options from the intent and finishes early when either is missing. initView relies on those
 * fields to label the title bar, theme the screen from ReaderSettings and build the list. The
 * title decides the mode: the a_00141 title maps lockTime to a selected label and may first send
 * the user to the system write-settings screen, the a_00142 title maps pageMode, and any other
 * title preselects nothing.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpAppCompatActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.contract.ReadPresenter
import com.daltedex.literaturemodule.book.read.presenter.ReadSettingPresenter
import com.daltedex.literaturemodule.book.read.readerpage.adapter.ItemSelectAdapter
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.tint
import com.dalmeria.readerlib.page.PageMode
import kotlinx.android.synthetic.main.activity_read_setting_item_select.*

class ReadSettingItemSelectActivity : BaseMvpAppCompatActivity<ReadPresenter>() {
    // Set only from the Title extra; it labels the title bar and also picks which setting the list
    // edits, by exact match against a string resource.
    private var title: String = ""
    // Replaced by the Datas extra in readExtras; an index in this list is the position the
    // adapter's click listener reports and the SELECTION value returned.
    private var options: ArrayList<KeyValue> = arrayListOf()
    private var adapter: ItemSelectAdapter? = null

    override fun getPresenterClass(): Class<out ReadPresenter> = ReadSettingPresenter::class.java
    override fun getLayoutId() = R.layout.activity_read_setting_item_select

    fun isSwipeBackEnabled(): Boolean = false

    override fun initView() {
        titlebarWhite.setTitle(title)
        titlebarWhite.setLineVisibility(View.VISIBLE)
        titlebarWhite.setLeftImageVisible(true)
        titlebarWhite.setUpLeftImage {
            finish()
            false
        }

        // The WHITE style keeps the layout's own colors, so views are recolored only for other
        // styles; the status bar is set separately in updateStatusBar.
        if (ReaderSettings.instance.pageStyle != PageStyle.WHITE) applyPageTheme()
        setupOptionList()
    }

    override fun updateStatusBar() {
        // Night mode is checked first, so it wins even when the page style is WHITE; otherwise
        // WHITE gives a white bar and any other style uses its color2.
        when {
            ReaderSettings.instance.isNightMode -> StatusBarUtil.setStatusBarColor(this, ResUtils.getColor(R.color.read_black_02))
            ReaderSettings.instance.pageStyle == PageStyle.WHITE -> StatusBarUtil.setStatusBarColor(this, ResUtils.getColor(R.color.white))
            else -> StatusBarUtil.setStatusBarColor(this, ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color2))
        }
    }

    // Recolors background, title bar, back icon, title text and title divider, using fixed
    // read_black colors in night mode and the current style's color2, color12 and color10
    // otherwise; ReaderSettings is read at call time.
    private fun applyPageTheme() {
        if (ReaderSettings.instance.isNightMode) {
            root_view.setBackgroundColor(ResUtils.getColor(R.color.read_black_02))
            titlebarWhite.setBackgroundColor(ResUtils.getColor(R.color.read_black_16))
            titlebarWhite.setLeftImage(
                ResUtils.getDrawable(R.drawable.icon_read_back)?.tint(
                    ResUtils.getColor(R.color.read_black_01)
                )
            )
            titlebarWhite.setTitleColor(
                ResUtils.getColor(R.color.read_black_01))
            titlebarWhite.getTitleBottomLine()
                .setBackgroundColor(ResUtils.getColor(R.color.read_black_22))
        } else {
            root_view.setBackgroundColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color2))
            titlebarWhite.setBackgroundColor(
                ResUtils.getColor(
                    ReaderSettings.instance.pageStyle.pageColor.color2
                )
            )
            titlebarWhite.setLeftImage(
                ResUtils.getDrawable(R.drawable.icon_read_back)?.tint(
                    ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color12)
                )
            )
            titlebarWhite.setTitleColor(
                ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color12))
            titlebarWhite.getTitleBottomLine()
                .setBackgroundColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.color10))
        }
    }

    private fun setupOptionList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_option.layoutManager = layoutManager
        adapter = ItemSelectAdapter(this, options)
        rv_option.adapter = adapter
        // The stored value is compared with fixed millisecond constants to pick the label; for
        // example a lockTime of 600000 equals 10 * 60 * 1000 and selects a_00132, while a value
        // not listed, such as 60000, falls to a_00134.
        if (TextUtils.equals(title, ResUtils.getString2(R.string.a_00141))) {
            val currentTime = ReaderSettings.instance.lockTime
            val currentValue = when {
                currentTime == -1000L -> ResUtils.getString2(R.string.a_00130)
                currentTime == (5 * 60 * 1000).toLong() -> ResUtils.getString2(R.string.a_00131)
                currentTime == (10 * 60 * 1000).toLong() -> ResUtils.getString2(R.string.a_00132)
                currentTime == (30 * 60 * 1000).toLong() -> ResUtils.getString2(R.string.a_00133)
                else -> ResUtils.getString2(R.string.a_00134)
            }
            adapter?.setSelectedValue(currentValue)
        } else if (TextUtils.equals(title, ResUtils.getString2(R.string.a_00142))) {
            val currentTime = ReaderSettings.instance.pageMode.ordinal
            // SIMULATION and SIMULATIONEXP both map to a_00135, so either stored mode highlights
            // the same row; unlisted modes fall to a_00137.
            val currentValue = when (currentTime) {
                PageMode.SIMULATION.ordinal -> ResUtils.getString2(R.string.a_00135)
                PageMode.SIMULATIONEXP.ordinal -> ResUtils.getString2(R.string.a_00135)
                PageMode.COVER.ordinal -> ResUtils.getString2(R.string.a_00136)
                PageMode.SLIDE.ordinal -> ResUtils.getString2(R.string.a_001366)
                else -> ResUtils.getString2(R.string.a_00137)
            }
            adapter?.setSelectedValue(currentValue)
        }
        adapter?.setOnItemClickListener { _, _, position ->
            if (TextUtils.equals(title, ResUtils.getString2(R.string.a_00141))) {
                // Positions 0 and 4 skip this check; any other position on API 23 or later opens
                // the system write-settings screen for this package when the app cannot write
                // system settings, and returns without selecting or finishing, so the user must
                // tap again after granting. If no activity resolves that screen, the choice is
                // still applied below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (position != 0 && position != 4)
                ) {
                    // changing the screen lock time needs permission to write system settings
                    val canWrite = Settings.System.canWrite(this)
                    if (!canWrite) {
                        val intent =
                            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                            return@setOnItemClickListener
                        }
                    }
                }
            }
            // Lock-time clicks are reported by position, page-mode clicks by the option's key.
            if (TextUtils.equals(title, ResUtils.getString2(R.string.a_00141))) {
                EventReporter.reportValue("path_read_setting", "key_read", "click_lock_time_$position")
            } else {
                EventReporter.reportValue("path_read_setting", "key_read", "click_page_mode_${options[position].key}")
            }
            // The result carries the title so the caller can tell which setting the returned
            // KeyValue and SELECTION index belong to.
            adapter?.setSelectedValue(options[position].value)
            val intent = Intent()
            intent.putExtra("TitleName", title)
            intent.putExtra("KeyValue", options[position])
            intent.putExtra("SELECTION", position)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    // An empty or absent Title shows a_00147 and finishes before options are read; an empty Datas
    // list shows a_00148 and finishes.
    override fun readExtras(bundle: Bundle?) {
        if (intent != null && intent.hasExtra("Title")) {
            title = intent.getStringExtra("Title") ?: ""
        }
        val bookId = intent.getLongExtra("bookId", 0)
        val curChapterId = intent.getLongExtra("curChapterId", -1)
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast(ResUtils.getString2(R.string.a_00147))
            finish()
            return
        }
        options = intent.getParcelableArrayListExtra("Datas")!!
        if (options.isNullOrEmpty()) {
            ToastUtils.showToast(ResUtils.getString2(R.string.a_00148))
            finish()
        }
    }
}
