/*
 * List adapter for the font picker. Row 0 is always the system-font row, and every other row is a
 * downloadable font. Each bind restyles the row from ReaderSettings. It then chooses the action
 * button's label, state and click handler. On row 0 that choice depends on currentFontCode. On
 * other rows it depends on the item's fontDownLoadState. Clicks are routed to OnFontActionListener
 * for "use" actions and to BookRepository for download, pause and resume. Those calls use
 * downloadListener, so setDownloadListener should be called with a non-null listener before any
 * download or continue button is tapped.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.readerpage.local.FontCache
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.view.ProgressButton
import com.liulishuo.filedownloader.FileDownloadListener

class FontSettingAdapter : BaseQuickAdapter<Font, BaseViewHolder>(R.layout.layout_font_setting_item) {

    private var listener : OnFontActionListener? = null

    private var downloadListener : FileDownloadListener? = null

    /**
     * Code of the font in use. Null or empty means the system font is in use.
     */
    private var currentFontCode : String? = null

    interface OnFontActionListener {
        fun onSystemFontUse()
        fun onFontUse(font: Font)

    }

    /**
     * Every payload update rebinds the whole row, whatever the payload contains.
     */
    override fun convertPayloads(helper: BaseViewHolder, item: Font, payloads: MutableList<Any>) {
        super.convertPayloads(helper, item, payloads)
        bindItem(item, helper)
    }

    override fun convert(helper: BaseViewHolder, item: Font) {
        bindItem(item, helper)
    }

    private fun bindItem(item: Font?, helper: BaseViewHolder) {
        val tvSystem: TextView = helper.getView<TextView>(R.id.tv_system_font)
        val ivFont = helper.getView<ImageView>(R.id.iv_font)
        val tvFontSize = helper.getView<TextView>(R.id.tv_font_size)
        val btn = helper.getView<ProgressButton>(R.id.btn_font_load)
        if(ReaderSettings.getInstance().isNightMode){
            tvSystem.setTextColor(ResUtils.getColor(R.color.read_black_11))
            tvFontSize.setTextColor(ResUtils.getColor(R.color.read_black_12))
        }else if (ReaderSettings.getInstance().pageStyle!=PageStyle.WHITE){
            tvSystem.setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color12))
            tvFontSize.setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color3))
        }
        btn.setButtonRadius(DensityUtils.dp2px(12f))
        tvFontSize.setTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().colorexp))
        btn.setmTextColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().colorexp))
        btn.setmTextCoverColor(ResUtils.getColor(R.color.white))
        btn.setmBackgroundColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().colorexp))
        btn.setmBackgroundSecondColor(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color6))
        btn.setShowBorder(false)
        // Position, not the item, decides the system row, so the list's first element is never
        // bound as a font.
        if (helper.getAdapterPosition() == 0) {
            tvSystem.setVisibility(View.VISIBLE)
            ivFont.setVisibility(View.INVISIBLE)
            tvFontSize.setVisibility(View.INVISIBLE)
            // When no font code is set, the system row shows "in use" and gets the shared no-op
            // listener. Otherwise it shows "enable" and calls onSystemFontUse.
            if (TextUtils.isEmpty(currentFontCode)) {
                btn.setState(3)
                btn.setCurrentText("使用中")
                btn.setOnClickListener(DisabledClickListener.instance)
            } else {
                btn.setState(0)
                btn.progress = 0f
                btn.setCurrentText("启用")
                btn.setOnClickListener {
                    listener?.let {
                        it.onSystemFontUse()
                    }
                }
            }
        } else {
            item?.let {
                ivFont.setVisibility(View.VISIBLE)

                tvSystem.setVisibility(View.INVISIBLE)
                tvFontSize.setVisibility(View.VISIBLE)
                tvFontSize.setText(it.size)
                // The size label is hidden only when the font has a code and FontCache already
                // holds that font. A font with an empty code always shows its size.
                if (TextUtils.isEmpty(it.code)) {
                    tvFontSize.setVisibility(View.VISIBLE)
                } else {
                    val fontCache = FontCache.getInstance()
                    if (fontCache.hasFont(it.code!!)) {
                        tvFontSize.setVisibility(View.INVISIBLE)
                    } else {
                        tvFontSize.setVisibility(View.VISIBLE)
                    }
                }
                ImageLoader.with(mContext).load(it.image)
                    .skipMemoryCache(false)
                    .into(FontPreviewTarget(ivFont, this, ivFont, tvSystem, tvFontSize, it, btn))
                // A null state skips the button setup entirely.
                val downLoadState = it.fontDownLoadState
                downLoadState?.let {
                    when (it) {
                        FontDownLoadState.DOWNLOAD -> {
                            btn.setState(0)
                            btn.progress = 0f
                            btn.setCurrentText("下载");
                            btn.setOnClickListener {
                                // Downloads into FontCache's font directory, keyed by the font
                                // code. Both url and code must be non-null, since they are read
                                // with !!.
                                BookRepository.getInstance().startDownload(item.url!!,
                                        FontCache.getInstance().fontDir,
                                        item.code!!,
                                        downloadListener!!)
                                // The event value is the fixed key joined to the font code with an
                                // underscore, for example key_read_font_download_abc for code abc.
                                EventReporter.reportValue("path_read_setting", "key_read", "key_read_font_download" + "_" + item.code)
                            }

                        }
                        FontDownLoadState.DOWNLOADING -> {
                            btn.setState(1)
                            btn.setCurrentTextNoRefresh("暂停");
                            // The item's stored progress is shown, so a paused download resumes
                            // its bar where it left off.
                            btn.updateProgress(item.progress)
                            btn.setOnClickListener { v ->
                                val repository = BookRepository.getInstance()
                                repository.pauseDownload(item.code!!)
                            }
                        }
                        FontDownLoadState.CONTINUE -> {
                            btn.setState(2)
                            btn.setCurrentText("继续");
                            btn.updateProgress(item.progress)
                            btn.setOnClickListener { v ->
                                val repository = BookRepository.getInstance()
                                repository.resumeDownload(item.code!!, downloadListener!!);
                            }
                        }
                        FontDownLoadState.USE -> {
                            btn.setState(0)
                            btn.progress = 0f;
                            btn.setCurrentText("启用");
                            btn.setOnClickListener {
                                // The use event is reported only when a listener is set.
                                listener?.let {
                                    it.onFontUse(item)
                                    EventReporter.reportValue("path_read_setting", "key_read", "key_read_font_use" + "_" + item.code)
                                }
                            }
                        }
                        FontDownLoadState.USEING -> {
                            btn.setState(3)
                            btn.setCurrentText("使用中");
                            // A font already in use gets a no-op listener, so tapping does
                            // nothing.
                            btn.setOnClickListener(InUseClickListener.instance)

                        }
                        else -> {

                        }
                    }
                }
            }

        }
    }

    fun setListener(listener: OnFontActionListener) {
        this.listener = listener
    }

    fun setDownloadListener(downloadListener: FileDownloadListener?) {
        this.downloadListener = downloadListener
    }

    /**
     * Triggers a full refresh, so row 0 re-evaluates its in-use label.
     */
    fun setCurrentFontCode(currentCode: String?) {
        currentFontCode = currentCode
        notifyDataSetChanged()

    }

    fun onPlaceholderClick() {
    }

}
