/*
 * Builds the reader's bottom menu: a chapter progress bar with previous and next buttons, plus
 * catalog, brightness, settings and night-mode buttons, all coloured from a PageStyle. Clicks,
 * seek-bar events and panel changes go to a single ReadBottomListener, which must be set with
 * setListener before the host hears anything. The brightness and settings panels are created
 * lazily, at most one sits in rl_container at a time, and opening or closing one reports a
 * vertical offset in pixels. Several methods read the current style and night-mode flag straight
 * from ReaderSettings.instance.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.dalmeria.readerlib.util.Utils

import app.util.dimen.DimenUtils

import kotlinx.android.synthetic.main.layout_read_bottom_exp.view.*

import java.util.ArrayList

class ReadBottomExpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Both slide animations are loaded on first use and then shared by the two panels.
     */
    private val mBottomInAnim by lazy { android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_bottom_in) }
    private val mBottomOutAnim by lazy { android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_bottom_out) }
    /**
     * Creating the panel sets lightAdded, so the flag means the panel exists, not that it is on
     * screen. Code that only restyles or removes it checks the flag first, so it never builds the
     * panel. The panel keeps whatever listener is set when it is created.
     */
    private val bottomLightView by lazy {
        BottomLightView(context).also {
            lightAdded = true
            it.setClickListener(listener)
        }
    }
    /**
     * Same lazy pattern as the light panel: settingAdded turns true the first time anything
     * touches bottomSettingView.
     */
    private val bottomSettingView by lazy {
        BottomSettingView(context).also {
            settingAdded = true
            it.setClickListener(listener)
        }
    }
    private var settingAdded = false
    private var lightAdded = false
    private var listener: ReadBottomListener? = null
    /**
     * Colouring mode for the chapter buttons, kept by applyChapterTextColors. 1 dims the previous
     * button, 2 dims the next one, and any other value shows both at full colour. applyPageStyle
     * reapplies it.
     */
    var type = 0
    /**
     * Exposes the chapter progress bar so the host can read or drive it directly.
     */
    val seekBar: SeekBar get() = read_sb_chapter_progress

    init {
        View.inflate(context, R.layout.layout_read_bottom_exp, this)

        // Runs while both panel flags are still false and no listener is set, so only the bar
        // itself is styled and no panel is created.
        applyPageStyle(ReaderSettings.instance.pageStyle)

        // rl_container is clickable too, but onClick has no branch for its id, so taps on it are
        // consumed without action.
        rl_container.setOnClickListener(this)

        // Every button shares onClick, which dispatches on the view id.
        layout_read_bottom_catalog.setOnClickListener(this)
        layout_read_bottom_bright.setOnClickListener(this)
        layout_read_bottom_setting.setOnClickListener(this)
        layout_read_bottom_night.setOnClickListener(this)
        read_tv_next_chapter.setOnClickListener(this)
        read_tv_pre_chapter.setOnClickListener(this)


        // Seek-bar events are forwarded unchanged; only the end of a drag is also reported to
        // analytics.
        read_sb_chapter_progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                EventReporter.reportValue("path_read_setting", "key_read_fast", "slide")
                listener?.onStopTrackingTouch(seekBar)
            }

        })
    }

    override fun onClick(v: View) {
        // Taps that Utils.isFastClick(350) flags are dropped before any branch runs.
        if (Utils.isFastClick(350)) {
            return
        }
        when (v.id) {
            R.id.layout_read_bottom_bright -> {
                // No parent means the panel is closed. In that case the brightness icon is
                // highlighted, the settings icon is reset, any open panel is swapped out and this
                // one slides in. A tap while it is attached closes it.
                if (bottomLightView.parent == null) {
                    img_read_bottom_bright.setImageDrawable(
                        ResUtils.getDrawable(R.drawable.ic_bright_sel_exp)
                            ?.let {
                                DrawableUtils.tint(
                                    it,
                                    ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                                )
                            }
                    )
                    img_read_bottom_setting.setImageDrawable(
                        ResUtils.getDrawable(R.drawable.ic_setting_exp)
                            ?.let {
                                DrawableUtils.tint(
                                    it,
                                    ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                                )
                            }
                    )

                    val otherMoved = removeOtherPanels(bottomLightView)
                    rl_container.addView(bottomLightView)
                    bottomLightView.startAnimation(mBottomInAnim)
                    listener?.onBrightPanelShown(v)
                    // From a closed state the offset is 55 dp. When the settings panel was just
                    // swapped out it is -263 dp, which is 55 minus the 318 dp that dismissPanels
                    // uses for settings. For example, with settings open, tapping brightness
                    // reports dpToPx(-263).
                    listener?.onPanelOffsetChanged(true, DimenUtils.dpToPx(if (otherMoved) -263 else 55))
                } else {
                    dismissPanels()
                }
                EventReporter.reportValue("path_read_setting", "key_read", "click_read_light")
            }
            R.id.layout_read_bottom_setting -> {
                // Same toggle as the brightness branch, with the two icon highlights reversed.
                if (bottomSettingView.parent == null) {
                    img_read_bottom_bright.setImageDrawable(
                        ResUtils.getDrawable(R.drawable.ic_bright_exp)
                            ?.let {
                                DrawableUtils.tint(
                                    it,
                                    ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                                )
                            }
                    )
                    img_read_bottom_setting.setImageDrawable(
                        ResUtils.getDrawable(R.drawable.ic_setting_sel_exp)
                            ?.let {
                                DrawableUtils.tint(
                                    it,
                                    ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                                )
                            }
                    )
                    val otherMoved = removeOtherPanels(bottomSettingView)
                    rl_container.addView(bottomSettingView)
                    bottomSettingView.startAnimation(mBottomInAnim)
                    listener?.onSettingPanelShown(v)
                    // From a closed state the offset is 318 dp. When the brightness panel was
                    // swapped out it is 263 dp, which is 318 minus its 55 dp.
                    listener?.onPanelOffsetChanged(true, DimenUtils.dpToPx(if (otherMoved) 263 else 318))
                } else {
                    dismissPanels()
                }
                EventReporter.reportValue("path_read_setting", "key_read", "click_read_setting")
            }
            R.id.layout_read_bottom_catalog -> {
                listener?.onCatalogClicked(v)
            }
            R.id.layout_read_bottom_night -> {
                // Flips the stored flag first, then passes NIGHT or the remembered lastPageStyle
                // to the listener. This view restyles itself only when applyPageStyle is called.
                val isNightMode = !ReaderSettings.instance.isNightMode
                ReaderSettings.instance.isNightMode = isNightMode
                if (isNightMode) {
                    EventReporter.reportValue("path_read_setting", "key_read", "click_read_mode_black")
                    listener?.onPageStyleChanged(PageStyle.NIGHT)
                } else {
                    EventReporter.reportValue("path_read_setting", "key_read", "click_read_mode_white")
                    listener?.onPageStyleChanged(ReaderSettings.instance.lastPageStyle)
                }
            }
            // The chapter buttons only notify the listener; this view changes no state for them.
            R.id.read_tv_pre_chapter-> { listener?.onPrevChapter() }
            R.id.read_tv_next_chapter-> { listener?.onNextChapter() }
        }
    }

    /**
     * 移除其他view，返回是否存在移除操作
     */
    private fun removeOtherPanels(except: View): Boolean {
        // Detaches at once, without the slide-out animation or onPanelsDismissed, because the
        // caller adds the other panel to the same container straight after.
        var removed = false
        if (bottomLightView != except && bottomLightView.parent != null) {
            rl_container.removeView(bottomLightView)
            removed = true
        }
        if (bottomSettingView != except && bottomSettingView.parent != null) {
            rl_container.removeView(bottomSettingView)
            removed = true
        }
        return removed
    }

    fun setListener(listener: ReadBottomListener) {
        this.listener = listener
    }

    fun applyPageStyle(pageStyle: PageStyle) {
        ll_action.background = ResUtils.getDrawable(pageStyle.pageColor.color4)
        ll_chapter.background = ResUtils.getDrawable(pageStyle.pageColor.color4)
        // This keeps the current type. It colours both chapter buttons from ReaderSettings' current
        // style, not from the pageStyle argument.
        applyChapterTextColors(type)

        tv_read_bottom_catalog_text.setTextColor(ResUtils.getColor(pageStyle.pageColor.colorexp))
        tv_read_bottom_night_text.setTextColor(ResUtils.getColor(pageStyle.pageColor.colorexp))
        tv_read_bottom_bright_text.setTextColor(ResUtils.getColor(pageStyle.pageColor.colorexp))
        tv_read_bottom_setting_text.setTextColor(ResUtils.getColor(pageStyle.pageColor.colorexp))

        DrawableUtils.setTintedImage(
            context,
            img_read_bottom_catalog,
            R.drawable.ic_catalogue_exp,
            pageStyle.pageColor.colorexp
        )

        DrawableUtils.setTintedImage(
            context,
            img_read_bottom_bright,
            R.drawable.ic_bright_exp,
            pageStyle.pageColor.colorexp
        )

        DrawableUtils.setTintedImage(
            context,
            img_read_bottom_setting,
            R.drawable.ic_setting_exp,
            pageStyle.pageColor.colorexp
        )

        // In NIGHT the light icon and joy_reader_011 are shown; any other style shows the night
        // icon and joy_reader_012.
        if (pageStyle == PageStyle.NIGHT) {
            tv_read_bottom_night_text.text = ResUtils.getString2(R.string.joy_reader_011)
            DrawableUtils.setTintedImage(
                context,
                img_read_bottom_light,
                R.drawable.ic_read_light_exp,
                pageStyle.pageColor.colorexp
            )
        } else {
            tv_read_bottom_night_text.text = ResUtils.getString2(R.string.joy_reader_012)
            DrawableUtils.setTintedImage(
                context,
                img_read_bottom_light,
                R.drawable.ic_read_night_exp,
                pageStyle.pageColor.colorexp
            )
        }

        // A newly created drawable has empty bounds until the SeekBar lays it out again. The old
        // bounds are saved here and copied onto the replacement so the track keeps its current
        // size.
        val rect = read_sb_chapter_progress.progressDrawable.bounds
        // The thumb and track are rebuilt in the style colour, not tinted in place.
        read_sb_chapter_progress.thumb = DrawableUtils.createThumbDrawable(
            ResUtils.getColor(pageStyle.pageColor.colorexp),
            10
        )

        read_sb_chapter_progress.progressDrawable = DrawableUtils.createProgressDrawable(
            ResUtils.getColor(pageStyle.pageColor.colorexp),
            30
        )
        read_sb_chapter_progress.progressDrawable.bounds = rect

        // Checking the flag keeps restyling from creating an unused panel. An open panel also gets
        // its selected icon back, which the plain icon set above would otherwise leave.
        if (lightAdded) {
            bottomLightView.applyStyle(pageStyle)
            if (bottomLightView.parent != null) {
                img_read_bottom_bright.setImageDrawable(
                    ResUtils.getDrawable(R.drawable.ic_bright_sel_exp)
                        ?.let {
                            DrawableUtils.tint(
                                it,
                                ResUtils.getColor(pageStyle.pageColor.colorexp)
                            )
                        }
                )
            }
        }

        if (settingAdded) {
            bottomSettingView.applyPageStyle(pageStyle)
            if (bottomSettingView.parent != null) {
                img_read_bottom_setting.setImageDrawable(
                    ResUtils.getDrawable(R.drawable.ic_setting_sel_exp)
                        ?.let {
                            DrawableUtils.tint(
                                it,
                                ResUtils.getColor(pageStyle.pageColor.colorexp)
                            )
                        }
                )
            }
        }
    }

    fun setFonts(fonts: ArrayList<Font>) {
        // Touching bottomSettingView here, in bindBook or in refreshSettingView creates the
        // settings panel if it does not exist yet, which sets settingAdded.
        bottomSettingView.setFonts(fonts)
    }

    fun setSeekProgress(total: Int, cur: Int) {
        // Progress runs from 0 to total - 1, so cur is a zero-based index. For example, total 10
        // gives max 9, and cur 9 fills the bar.
        read_sb_chapter_progress.max = total - 1
        read_sb_chapter_progress.progress = cur
    }

    /**
     * The type is stored before colouring so a later applyPageStyle can reuse it. Colours come
     * from the current style in ReaderSettings, not from any argument.
     */
    fun applyChapterTextColors(type: Int) {
        this.type = type
        when (type) {
            1-> {
                read_tv_pre_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp30))
                read_tv_next_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
            }
            2-> {
                read_tv_pre_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
                read_tv_next_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp30))
            }
            else -> {
                read_tv_pre_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
                read_tv_next_chapter.setTextColor(ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp))
            }
        }
    }


    /**
     * Moves only the thumb; max stays at whatever the two-argument overload last set.
     */
    fun setSeekProgress(cur: Int) {
        read_sb_chapter_progress.progress = cur
    }

    fun bindBook(book: Book) {
        bottomSettingView.setBook(book)
    }

    fun refreshSettingView() {
        bottomSettingView.updateFontName()
    }

    fun resetPanels() {
        // Removes panels at once, without animation, and calls onPanelsDismissed exactly once even
        // when no panel was open. Both icons then return to their unselected look.
        if (lightAdded && bottomLightView.parent != null) {
            rl_container.removeView(bottomLightView)
        }
        if (settingAdded && bottomSettingView.parent != null) {
            rl_container.removeView(bottomSettingView)
        }
        listener?.onPanelsDismissed()

        img_read_bottom_setting.setImageDrawable(
            ResUtils.getDrawable(R.drawable.ic_setting_exp)
                ?.let {
                    DrawableUtils.tint(
                        it,
                        ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                    )
                }
        )
        img_read_bottom_bright.setImageDrawable(
            ResUtils.getDrawable(R.drawable.ic_bright_exp)
                ?.let {
                    DrawableUtils.tint(
                        it,
                        ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                    )
                }
        )
    }

    private fun dismissPanels() {
        // Each open panel slides out and reports its hide offset right away: 55 dp for light, 318
        // dp for settings. It is detached and onPanelsDismissed fires 300 ms later, once per panel
        // closed, while the icons reset immediately.
        if (lightAdded && bottomLightView.parent != null) {
            bottomLightView.startAnimation(mBottomOutAnim)
            listener?.onPanelOffsetChanged(false, DimenUtils.dpToPx(55))
            HandlerUtils.getHandler().postDelayed({
                rl_container.removeView(bottomLightView)
                listener?.onPanelsDismissed()
            }, 300)
        }

        if (settingAdded && bottomSettingView.parent != null) {
            bottomSettingView.startAnimation(mBottomOutAnim)
            listener?.onPanelOffsetChanged(false, DimenUtils.dpToPx(318))
            HandlerUtils.getHandler().postDelayed({
                rl_container.removeView(bottomSettingView)
                listener?.onPanelsDismissed()
            }, 300)
        }

        img_read_bottom_setting.setImageDrawable(
            ResUtils.getDrawable(R.drawable.ic_setting_exp)
                ?.let {
                    DrawableUtils.tint(
                        it,
                        ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                    )
                }
        )
        img_read_bottom_bright.setImageDrawable(
            ResUtils.getDrawable(R.drawable.ic_bright_exp)
                ?.let {
                    DrawableUtils.tint(
                        it,
                        ResUtils.getColor(ReaderSettings.instance.pageStyle.pageColor.colorexp)
                    )
                }
        )
    }

    /**
     * Callbacks to the host. The three seek-bar methods receive the SeekBar events unchanged.
     * onPanelOffsetChanged gets show=true with the opening offset, or false with the closing
     * offset, in pixels.
     */
    interface ReadBottomListener {
        fun onNextChapter()
        fun onCatalogClicked(v: View)
        fun onPageStyleChanged(pageStyle: PageStyle)
        fun onMenuDismissed()
        fun onPanelsDismissed()
        fun onBrightPanelShown(v: View)
        fun onSettingPanelShown(v: View)
        fun onPanelOffsetChanged(show: Boolean, offset: Int)
        fun onRefreshRequested()

        fun onPrevChapter()
        fun onBookmarkRequested()

        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: SeekBar)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }
}
