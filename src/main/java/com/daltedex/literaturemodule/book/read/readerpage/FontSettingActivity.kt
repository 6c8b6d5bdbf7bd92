/*
 * Shows the reader's font picker: a list made of a system-font row plus the fonts from the
 * presenter, a preview line drawn in the chosen typeface, and colors taken from the current page
 * style. The presenter's loadFonts result arrives in showFonts, which builds fontList and runs
 * updateFontStates to derive each row's download state from FontCache and from any download task
 * BookRepository already holds. A single FileDownloadListener is shared by those tasks and the
 * adapter; its callbacks find the affected row by URL through findFontByUrl, which records the
 * row's position in selectedIndex for the notifyItemChanged that follows. Picking a font updates
 * fontCode, selectedFont and the preview, and pressing back returns selectedFont to the caller.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpAppCompatActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.contract.ReadFontsPresenter
import com.daltedex.literaturemodule.book.read.contract.ReadFontsView
import com.daltedex.literaturemodule.book.read.presenter.FontSettingPresenter
import com.daltedex.literaturemodule.book.read.readerpage.adapter.FontDownLoadState
import com.daltedex.literaturemodule.book.read.readerpage.adapter.FontSettingAdapter
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.readerpage.local.FontCache
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener

class FontSettingActivity : BaseMvpAppCompatActivity<ReadFontsPresenter>(), ReadFontsView {
    fun isSwipeEnabled() = false

    override fun getPresenterClass(): Class<out ReadFontsPresenter> {
        return FontSettingPresenter::class.java
    }

    private val fontList: MutableList<Font> = mutableListOf()
    /**
     * Position of the row that the last findFontByUrl call matched, or 0 if it found none; the
     * download callbacks use it to pick which row to refresh.
     */
    private var selectedIndex: Int = 0
    /**
     * Code of the font currently in use; an empty string stands for the system font, and
     * updateFontStates compares each row's code against it.
     */
    private var fontCode: String? = null
    /**
     * Stays null until the user picks a font here, and onBackPressed sends a result only when it
     * is set.
     */
    private var selectedFont: Font? = null
    private var fontAdapter: FontSettingAdapter? = null
    /**
     * Built once by initDownloadListener and shared by the adapter and every download task found
     * in updateFontStates; onDestroy clears it.
     */
    private var downloadListener: FileDownloadListener? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_font_setting
    }

    fun getTitleView(): View? {
        return findViewById(R.id.titlebarWhite)
    }

    override fun initView() {
        findViewById<TitleBar>(R.id.titlebarWhite).apply {
            this.setTitle("字体设置")
            this.setLineVisibility(View.VISIBLE)
            this.setLeftImageVisible(true)
            this.setUpLeftImage {
                onBackPressed();false;
            }
        }

        // The preview starts in the typeface the reader already uses, before any font is picked
        // here.
        val typeface = ReaderSettings.getInstance().customTypeface
        val tvFontPre: TextView = findViewById(R.id.tv_font_pre)
        tvFontPre.setTypeface(typeface)
    }

    override fun initData() {
        // The WHITE style keeps the layout's own colors; every other style is recolored from the
        // page style or from the night palette.
        if (ReaderSettings.getInstance().pageStyle !== PageStyle.WHITE) {
            applyPageStyleColors()
        }
        fontCode = ReaderSettings.getInstance().fontName
        // The adapter must exist before loadFonts, because showFonts hands the list to fontAdapter
        // through a safe call and would skip it if the adapter were still null.
        initRecyclerView()
        presenter?.loadFonts()

        EventReporter.reportValue("path_read_setting","key_read","key_read_font_activity_show")
    }

    override fun setStatusBarColor() {
        StatusBarUtil.setColor(this, ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color4))
    }

    private fun applyPageStyleColors() {
        // Night mode uses fixed dark colors, and other styles use colors from their pageColor set.
        if (ReaderSettings.getInstance().isNightMode) {
            findViewById<LinearLayout>(R.id.root_view).setBackgroundColor(ResUtils.getColor(R.color.read_black_02))
            findViewById<TitleBar>(R.id.titlebarWhite).apply {
                this.setBackgroundColor(ResUtils.getColor(R.color.read_black_02))
                this.setTitleColor(ResUtils.getColor(R.color.read_black_01))
                this.titleBottomLine.setBackgroundColor(ResUtils.getColor(R.color.read_black_22))
            }
            findViewById<TextView>(R.id.tv_pre).setTextColor(ResUtils.getColor(R.color.read_black_01))
            findViewById<TextView>(R.id.tv_font_pre).setTextColor(ResUtils.getColor(R.color.read_black_01))
            findViewById<View>(R.id.middle_view).setBackgroundColor(ResUtils.getColor(R.color.read_black_25))
        } else {
            findViewById<LinearLayout>(R.id.root_view).setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color2))
            findViewById<TitleBar>(R.id.titlebarWhite).apply {
                this.setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color2))
                this.setTitleColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color12))
                this.titleBottomLine.setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color10))
            }
            findViewById<TextView>(R.id.tv_pre).setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color12))
            findViewById<TextView>(R.id.tv_font_pre).setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color14))
            findViewById<View>(R.id.middle_view).setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.color6))
        }
        // This runs after either branch, so the root view ends up with the style's bgColor, and
        // the title bar's background is replaced by the style's drawable.
        findViewById<LinearLayout>(R.id.root_view).setBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.bgColor))
        findViewById<TitleBar>(R.id.titlebarWhite).apply {
            this.setBackground(ResUtils.getDrawable(ReaderSettings.getInstance().pageStyle.pageColor.color4))
            val backDrawable = ResUtils.getDrawable(R.drawable.icon_read_back)
            // The back icon is tinted with the style's color so it stays visible on the new title
            // bar background.
            this.setLeftImage(backDrawable?.let { DrawableUtils.tint(it, ResUtils.getColor(ReaderSettings.getInstance().pageStyle.pageColor.colorexp)) })
        }
    }

    private fun initRecyclerView() {
        // The listener must exist before it is handed to the adapter a few lines below.
        initDownloadListener()
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv_font).layoutManager = mLayoutManager
        val itemAnimator = findViewById<RecyclerView>(R.id.rv_font).itemAnimator as SimpleItemAnimator
        // Change animations are off because download progress calls notifyItemChanged often, and a
        // fade on each call would make the row flicker.
        itemAnimator.supportsChangeAnimations = false
        fontAdapter = FontSettingAdapter()
        fontAdapter?.setCurrentFontCode(fontCode)
        fontAdapter?.setDownloadListener(downloadListener)
        fontAdapter?.setListener(object : FontSettingAdapter.OnFontActionListener {
            override fun onFontUse(item: Font) {
                fontCode = item.code
                selectedFont = item
                // States are derived again before the adapter learns the new code, so the picked
                // row becomes USEING and the previously used row drops back to USE.
                updateFontStates()
                fontAdapter?.setCurrentFontCode(fontCode)
                applyPreviewTypeface()
            }

            override fun onSystemFontUse() {
                // An empty code marks the system font both in updateFontStates and in the Font
                // returned by onBackPressed.
                fontCode = ""
                selectedFont = Font()
                selectedFont?.code = ""
                selectedFont?.name = ""
                updateFontStates()
                fontAdapter?.setCurrentFontCode("")
                applyPreviewTypeface()
            }
        })
        findViewById<RecyclerView>(R.id.rv_font).adapter = fontAdapter
    }

    private fun applyPreviewTypeface() {
        // Looks the typeface up by the current fontCode, which is an empty string when the system
        // font is chosen.
        val typeface = FontCache.getInstance().getTypeface(fontCode)
        val tvFontPre: TextView = findViewById(R.id.tv_font_pre)
        tvFontPre.setTypeface(typeface)
    }


    private fun initDownloadListener() {
        // Returns early so the same listener object is reused and never replaced while tasks still
        // hold it.
        if (downloadListener != null) {
            return
        }
        downloadListener = object : FileDownloadListener() {
            // This callback and error() both leave the font in CONTINUE; completed(task) moves it to USE.
            override fun paused(task: BaseDownloadTask?, soFar: Int, total: Int) {
                task?.let {
                    val fontDownloadUrl = it.url
                    fontDownloadUrl?.let {
                        val font = findFontByUrl(it)
                        font?.let {
                            it.fontDownLoadState = FontDownLoadState.CONTINUE
                        }
                        fontAdapter?.notifyItemChanged(selectedIndex, "font")
                    }
                }
            }

            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                task?.let {
                    val fontDownloadUrl = it.url
                    fontDownloadUrl?.let {
                        val font = findFontByUrl(it)
                        font?.let {
                            it.fontDownLoadState = FontDownLoadState.CONTINUE
                        }
                        fontAdapter?.notifyItemChanged(selectedIndex, "font")
                    }
                }
            }

            override fun completed(task: BaseDownloadTask?) {
                task?.let {
                    val fontDownloadUrl = it.url
                    fontDownloadUrl?.let {
                        val font = findFontByUrl(it)
                        font?.let {
                            it.fontDownLoadState = FontDownLoadState.USE
                        }
                        fontAdapter?.notifyItemChanged(selectedIndex, "font")
                    }
                }
            }

            override fun pending(task: BaseDownloadTask?, soFar: Int, total: Int) {

            }

            override fun warn(task: BaseDownloadTask?) {

            }

            override fun progress(task: BaseDownloadTask?, soFar: Int, total: Int) {
                task?.let {
                    val fontDownloadUrl = it.url
                    fontDownloadUrl?.let {
                        // Percentage of bytes received; for example, soFar 512 of total 2048 gives
                        // 0.25 × 100 = 25.0, which is stored as a Float on the font.
                        val progress: Double = soFar * 1.0 / total * 100
                        val font = findFontByUrl(it)
                        font?.let {
                            it.fontDownLoadState = FontDownLoadState.DOWNLOADING
                            it.progress = progress.toFloat()
                        }
                        // selectedIndex was just set by findFontByUrl, and the "font" payload lets
                        // the adapter rebind only part of the row.
                        fontAdapter?.notifyItemChanged(selectedIndex, "font")
                    }
                }
            }
        }
    }

    /**
     *  根据fontlist刷新每一条字体的下载状态
     */
    fun updateFontStates() {
        if (fontList.isNotEmpty()) {
            fontList.forEach { font ->
                if (TextUtils.equals(font.name, "系统字体")) {
                    if (TextUtils.isEmpty(fontCode)) {
                        font.fontDownLoadState = FontDownLoadState.USEING
                    } else {
                        font.fontDownLoadState = FontDownLoadState.USE
                    }
                } else {
                    // Rows without a code are skipped; for the other rows the code is used as the
                    // FontCache key and as the download task's key.
                    val fontUrl = font.code ?: return@forEach
                    if (FontCache.getInstance().hasFont(fontUrl)) {
                        // A cached font is USEING only if its code matches fontCode; otherwise it
                        // can be chosen and shows USE.
                        if (!TextUtils.equals(fontUrl, fontCode)) {
                            font.fontDownLoadState = FontDownLoadState.USE
                        } else {
                            font.fontDownLoadState = FontDownLoadState.USEING
                        }
                    } else {
                        font.fontDownLoadState = FontDownLoadState.DOWNLOAD
                        val task = BookRepository.getInstance().getDownloadTask(fontUrl)
                        // An existing task is connected again to this screen's listener so that
                        // its later callbacks update the rows here.
                        task?.setListener(downloadListener)
                        task?.let {
                            // status codes of the download task
                            var state = it.status.toString()
                            when {
                                TextUtils.equals("3", state) -> {
                                    font.fontDownLoadState = FontDownLoadState.CONTINUE
                                    // Partial progress is restored from the task's byte counts;
                                    // for example, 300 of 1200 bytes gives 25.0.
                                    font.progress = (it.smallFileSoFarBytes * 1.0 / it.smallFileTotalBytes * 100).toFloat()
                                }
                                TextUtils.equals("-2", state) -> {
                                    font.fontDownLoadState = FontDownLoadState.CONTINUE
                                    font.progress = (it.smallFileSoFarBytes * 1.0 / it.smallFileTotalBytes * 100).toFloat()
                                }
                                TextUtils.equals("-1", state) -> {
                                    font.fontDownLoadState = FontDownLoadState.CONTINUE
                                    font.progress = (it.smallFileSoFarBytes * 1.0 / it.smallFileTotalBytes * 100).toFloat()
                                }
                                TextUtils.equals("-3", state) -> {
                                    font.fontDownLoadState = FontDownLoadState.USE
                                }
                                else -> {
                                    // Any status not listed above leaves the row in DOWNLOAD.
                                    font.fontDownLoadState = FontDownLoadState.DOWNLOAD
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 解除下载任务的监听
     */
    fun cancelDownloads() {
        if (fontList.isNotEmpty()) {
            fontList.forEach { font ->
                if (!TextUtils.equals(font.name, "系统字体")) {
                    // Rows with a null code are skipped here, as they are in updateFontStates.
                    val fontUrl = font.code ?: return@forEach
                    // Clearing the listener stops running tasks from calling into this activity
                    // once it is destroyed.
                    BookRepository.getInstance().getDownloadTask(fontUrl)?.setListener(null)
                }
            }
        }
    }

    /**
     *  根据下载任务的url找到字体列表中的字体
     */
    fun findFontByUrl(url: String): Font? {
        var index = 0
        // Reset first, so a URL that does not match any row leaves the index at 0 rather than at
        // an earlier match.
        selectedIndex = 0
        if (fontList.isEmpty()) {
            return null
        } else {
            fontList.forEach { font ->
                if (TextUtils.equals(url, font.url)) {
                    selectedIndex = index
                    // A non-local return from inside forEach ends the search at the first row
                    // whose URL matches.
                    return font
                }
                index++
            }
        }
        return null
    }

    override fun onBackPressed() {
        if (null != selectedFont) {
            val fontIntent = intent
            // The picked Font is put on the activity's own intent under the "Font" key and sent
            // back as RESULT_OK; if nothing was picked, no result is set.
            fontIntent.putExtra("Font", selectedFont)
            setResult(Activity.RESULT_OK, fontIntent)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The listener is removed from the adapter first and then from every task through
        // cancelDownloads, so no callback can reach this screen after it is destroyed.
        fontAdapter?.setDownloadListener(null)
        fontAdapter?.onPlaceholderClick()
        downloadListener = null
        cancelDownloads()
        super.onDestroy()
    }

    override fun onFontSelected(msg: String) {
        ToastUtils.show(msg)
    }

    override fun showFonts(fonts: RespFonts) {
        // Each response replaces the whole list, and the system-font row is added again at
        // position 0 with an empty code.
        fontList.clear()
        val systemFontItem = Font().apply {
            name = "系统字体"
            code = ""
        }
        fontList.add(0, systemFontItem)
        fonts.fonts?.let {
            fontList.addAll(it)
        }
        // The view cache is sized to the whole list so that rows scrolled off screen keep their
        // views.
        findViewById<RecyclerView>(R.id.rv_font).setItemViewCacheSize(fontList.size)
        // States are filled in before setNewData, so the adapter shows each row's download state
        // on its first bind.
        updateFontStates()
        fontAdapter?.setNewData(fontList)
    }
}
