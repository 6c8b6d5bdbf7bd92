/*
 * A share panel built on ConstraintLayout, with a cancel button and a screenshot button. It
 * inflates its own layout and handles both buttons' clicks itself. Its setters return the view, so
 * callers chain them. setShareConfig must run before any click. When screenshot is disabled,
 * setSavedFilePath must also have been given a path for any click other than cancel.
 */
package com.daltedex.literaturemodule.share.view

import android.content.Context
import android.os.Environment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.share.ShareConfig
import com.daltedex.literaturemodule.share.ShareStatistics

class ShareWindowView(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet), View.OnClickListener {

    private var shareConfig: ShareConfig? = null
    private var actionListener: ActionListener? = null
    private var screenshotEnabled = true
    private var savedFilePath: String? = null

    /**
     * The layout is inflated into this view, so the button ids can be found on it at once.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.wx_share_view, this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_screenshot).setOnClickListener(this)
    }

    fun setShareConfig(config: ShareConfig): ShareWindowView {
        this.shareConfig = config
        return this
    }

    override fun onClick(v: View?) {
        // The config check runs for every click, cancel included. With screenshot disabled, a saved
        // path must also have been set for any click other than cancel, otherwise the click throws.
        if (shareConfig == null) throw IllegalStateException("not setShareConfig")
        if (!screenshotEnabled && savedFilePath == null && v != findViewById<TextView>(R.id.tv_cancel)) throw IllegalStateException("not SavedFilePath")
        // Buttons are matched by identity against views looked up by id again on each click.
        if (v == findViewById<TextView>(R.id.tv_cancel)) {
            // The flag decides which statistic is logged: true records a dialog click, false (as
            // set by the preview activity) records a preview click.
            if (screenshotEnabled) {
                ShareStatistics.recordShareDialogClick("close")
            } else {
                ShareStatistics.recordPreviewClick("close")
            }

            actionListener?.onCancel()
        } else if (v == findViewById<TextView>(R.id.tv_screenshot)) {//点击截图分享
            // The file name joins the config id with the current time in milliseconds, e.g. id 7
            // gives Pictures/Screenshot_7_<millis>.jpg.
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                    "/Screenshot_${shareConfig!!.id}_${System.currentTimeMillis()}.jpg"

            ToastUtils.showToast("图片正在生成中")
            ShareStatistics.recordShareDialogClick("image")
            // The chapter's title, book id and chapter id come from the share config and its bean.
            val mChapter = Chapter()
            mChapter.title = shareConfig!!.bean.chapterTitle
            mChapter.bookId = shareConfig!!.id
            mChapter.chapterId = shareConfig!!.bean.chapterId
        }
    }

    fun setSavedFilePath(filePath: String?): ShareWindowView {
        this.savedFilePath = filePath
        return this
    }

    fun setActionListener(actionListener: ActionListener): ShareWindowView {
        this.actionListener = actionListener
        return this
    }

    fun setScreenshotEnabled(enabled: Boolean): ShareWindowView {
        screenshotEnabled = enabled
        // GONE, rather than INVISIBLE, makes the hidden button take no room in the layout.
        findViewById<TextView>(R.id.tv_screenshot).visibility = if (enabled) View.VISIBLE else View.GONE
        return this
    }

    /**
     * onCancel is the only callback; both activities in this module answer it by finishing.
     */
    interface ActionListener {
        fun onCancel()
    }


}
