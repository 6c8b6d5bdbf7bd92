/*
 * Shows the share panel as its own activity, started through the companion start function. start
 * packs the source tag, screenshot flag and share config into the intent, and initData reads them
 * back. initData also makes the status bar transparent, falls back to a default config when none
 * was passed, and records a show event. It then hands everything to the ShareWindowView, whose
 * cancel callback finishes the activity.
 */
package com.daltedex.literaturemodule.share.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color

import com.daltedex.library.presenter.base.BasePresenter
import com.daltedex.library.presenter.impl.SharePresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.StatusBarUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.share.ShareConfig
import com.daltedex.literaturemodule.share.ShareStatistics

class ShareDialog : BaseMvpFragmentActivity<BasePresenter>(), ShareWindowView.ActionListener {

    companion object {
        private const val FROM_KEY = "KEY_FROM"
        private const val SCREENSHOT_KEY = "KEY_SCREENSHOT"
        private const val SHARE_INFO_KEY = "KEY_SHARE_INFO"
        private const val FILE_PATH_KEY = "KEY_FILE_PATH"
        /**
         * screenshotEnabled defaults to true; the values put here are the ones initData reads
         * back.
         */
        fun start(activity: Activity, shareConfig: ShareConfig, shareFrom: String, screenshotEnabled: Boolean = true) {
            val share = Intent(activity, ShareDialog::class.java)
            share.putExtra(FROM_KEY, shareFrom)
            share.putExtra(SCREENSHOT_KEY, screenshotEnabled)
            share.putExtra(SHARE_INFO_KEY, shareConfig)
            activity.startActivity(share)
        }
    }

    override fun getPresenterClass(): Class<out BasePresenter> {
        return SharePresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.wx_book_share_dialog
    }

    private var shareFrom: String? = null
    private var screenshotEnabled = true
    private var shareConfig: ShareConfig? = null
    private var filePath: String? = null
    override fun initData() {
        super.initData()
        StatusBarUtils.setStatusBarColor(this, Color.TRANSPARENT, null)
        StatusBarUtils.applyStatusBarStyle(this)
        shareFrom = intent.getStringExtra(FROM_KEY)
        // If the extra is missing, this falls back to true, the same default as start.
        screenshotEnabled = intent.getBooleanExtra(SCREENSHOT_KEY, true)
        // start puts no value under FILE_PATH_KEY, so filePath is null when the activity is
        // launched through start.
        filePath = intent.getStringExtra(FILE_PATH_KEY)

        val extra: ShareConfig? = intent.getParcelableExtra(SHARE_INFO_KEY)
        // With the Builder fallback shareConfig is never null after this line, so the !! uses
        // below cannot fail.
        shareConfig = extra ?: ShareConfig.Builder().build()
        // The show event is logged with the source tag and config id before the panel is set up.
        ShareStatistics.recordShareDialogShow(shareFrom, shareConfig!!.id)
        findViewById<ShareWindowView>(R.id.share_window)
                .setActionListener(this)
                .setShareConfig(shareConfig!!)
                .setScreenshotEnabled(screenshotEnabled)
                .setSavedFilePath(filePath)
    }

    override fun onCancel() {
        finish()
    }
}
