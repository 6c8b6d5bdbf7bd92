/*
 * A top bar for the reading screen. It inflates its own layout and passes taps on close,
 * add-to-shelf, feedback, share and download to one ReadTopListener. It also recolors itself from
 * the current page style. applyTheme tints the icons and labels and caches the two shelf icons.
 * setAddShelfVisibility later swaps between those cached icons, so setListener (which calls
 * applyTheme) or applyTheme should run first. The addedToShelf flag lets applyTheme restore the
 * right shelf icon after a theme change. Outside callers set the share and download states through
 * updateShareVisibility and updateDownloadState.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.json.DrawableUtil as DrawableTintUtil
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.ReaderPageStats
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import kotlinx.android.synthetic.main.layout_read_top.view.*

class ReadTopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    // Stays null until setListener, so taps before then do nothing.
    private var listener: ReadTopListener? = null
    private var addShelfIcon: Drawable? = null
    private var addedShelfIcon: Drawable? = null
    // True while the shelf entry shows its dimmed "added" state; applyTheme reads it to choose
    // which cached icon to show.
    private var addedToShelf: Boolean = false

    init {
        // Inflating into this view has to happen before the synthetic view references below can be
        // used.
        inflate(context, R.layout.layout_read_top, this)
        img_close.setOnClickListener(this)
        ll_add_shelf.setOnClickListener(this)
        ll_feedback.setOnClickListener(this)
        ll_share.setOnClickListener(this)
        cl_download.setOnClickListener(this)
    }

    // 按主题色着色并设置边界
    private fun tintDrawable(color: Int, resId: Int): Drawable? {
        // Bounds are the drawable's minimum size. If tinting gives null, callers using let keep
        // the image the view already has.
        return DrawableTintUtil.tint(ResUtils.getDrawableFromContext(context, resId), color)?.apply {
            setBounds(0, 0, minimumWidth, minimumHeight)
        }
    }

    fun setListener(listener: ReadTopListener) {
        this.listener = listener
        // Theming here also fills addShelfIcon and addedShelfIcon.
        applyTheme()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_close -> listener?.onClose()
            R.id.ll_add_shelf -> listener?.onAddShelf()
            R.id.ll_feedback -> listener?.onFeedback()
            R.id.ll_share -> listener?.onShare() // 分享按钮点击事件
            R.id.cl_download -> {
                // The page type is recorded before the listener runs, so anything the listener
                // starts already sees "DOWNLOAD".
                ReaderPageStats.setPageType("DOWNLOAD")
                listener?.onDownload()
            }
        }
    }

    // true shows the add prompt at full opacity; false shows the added state at 0.3 alpha. The
    // stored flag is the inverse of the argument.
    fun setAddShelfVisibility(visible: Boolean) {
        if (visible) {
            tv_add_shelf.text = ResUtils.getString(R.string.joy_reader_008)
            tv_add_shelf.alpha = 1f
            iv_add_shelf.setImageDrawable(addShelfIcon)
            iv_add_shelf.alpha = 1f
        } else {
            tv_add_shelf.text = ResUtils.getString(R.string.joy_reader_009)
            tv_add_shelf.alpha = 0.3f
            iv_add_shelf.setImageDrawable(addedShelfIcon)
            iv_add_shelf.alpha = 0.3f
        }
        addedToShelf = !visible
    }

    fun trackShareShow(bookId: Long, chapterId: Int) {
        // Reporting is skipped only when share is GONE, which is the state updateShareVisibility
        // sets when sharing is unavailable.
        if (ll_share.visibility == View.GONE) return
        EventReporter.reportPath(
            "read_share_show",
            mapOf(
                "bookid" to bookId,
                "chapterid" to chapterId
            )
        )
    }

    fun applyTheme() {
        val pageStyle = ReaderSettings.getInstance().pageStyle
        // The background uses color4, while every label and icon below uses colorexp.
        setBackgroundColor(ResUtils.getColorFromContext(context, pageStyle.pageColor.color4))

        val color = ResUtils.getColorFromContext(context, pageStyle.pageColor.colorexp)
        
        tintDrawable(color, R.drawable.icon_read_back)?.let { img_close.setImageDrawable(it) }
        
        tv_download.setTextColor(color)
        tv_downloading_progress.setTextColor(color)
        tintDrawable(color, R.drawable.icon_download)?.let { iv_download.setImageDrawable(it) }
        tintDrawable(color, R.drawable.icon_downloaded)?.let { iv_downloaded.setImageDrawable(it) }
        
        tv_add_shelf.setTextColor(color)
        addShelfIcon = tintDrawable(color, R.drawable.icon_add_shelf)
        addedShelfIcon = tintDrawable(color, R.drawable.icon_added_shelf)
        // Choosing by addedToShelf keeps the current shelf state visible across theme changes.
        iv_add_shelf.setImageDrawable(if (addedToShelf) addedShelfIcon else addShelfIcon)
        
        tv_feedback.setTextColor(color)
        tintDrawable(color, R.drawable.icon_reader_feedback)?.let { iv_feedback.setImageDrawable(it) }
        
        // 分享按钮主题色
        tv_share.setTextColor(color)
        tintDrawable(color, R.drawable.icon_reader_share)?.let { iv_share.setImageDrawable(it) }
    }

    fun updateShareVisibility(platformBookId: String?) {
        // Both conditions are needed. A null, empty or whitespace-only id, or any non-English
        // language, hides share.
        if (!platformBookId.isNullOrBlank() && LanguageManager.isEnglish()) {
            ll_share.visibility = View.VISIBLE
        } else {
            ll_share.visibility = View.GONE
        }
    }

    // State 1 shows the download icon. State 2 shows the progress text, so progress "45" becomes
    // "45%". Any other value shows the downloaded icon with the label dimmed to 0.3.
    fun updateDownloadState(state: Int, progress: String) {
        when (state) {
            1 -> {
                iv_download.visibility = View.VISIBLE
                iv_downloaded.visibility = View.GONE
                tv_downloading_progress.visibility = View.GONE
                tv_download.text = ResUtils.getString(R.string.a_00153)
                tv_download.alpha = 1f
            }
            2 -> {
                iv_download.visibility = View.GONE
                iv_downloaded.visibility = View.GONE
                tv_downloading_progress.visibility = View.VISIBLE
                tv_downloading_progress.text = "$progress%"
                tv_download.text = ResUtils.getString(R.string.a_00154)
                tv_download.alpha = 1f
            }
            else -> {
                iv_download.visibility = View.GONE
                iv_downloaded.visibility = View.VISIBLE
                tv_downloading_progress.visibility = View.GONE
                tv_download.text = ResUtils.getString(R.string.a_00155)
                tv_download.alpha = 0.3f
                iv_downloaded.alpha = 0.3f
            }
        }
    }

    // onClick calls each callback. onDownload runs only after the page type is set.
    interface ReadTopListener {
        fun onClose()
        fun onAddShelf()
        fun onFeedback()
        fun onDownload()
        fun onShare() // 分享回调
    }
}
