/*
 * Builds the reader's bottom settings panel and keeps it in step with the shared ReaderSettings
 * singleton and the PageFactory of the hosting ReaderActivity. The init block inflates the layout,
 * reads the current text size and page style, builds the theme grid, wires every click handler,
 * and paints the panel. Font size, line spacing and page-turn controls each write the new value
 * into ReaderSettings, push it to the PageFactory, then recolour their own buttons from the stored
 * value. Theme colouring runs through applyPageStyle, which also calls the line, page-mode and
 * book-info painters. The owner fills in data afterwards through setBook and setFonts, and
 * receives clicks through the ReadBottomListener.
 */
package com.daltedex.literaturemodule.book.read.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.FontSettingActivity
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.read.readerpage.ReaderPageStats
import com.daltedex.literaturemodule.book.read.readerpage.adapter.PageStyleAdapter
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.PageText
import com.daltedex.literaturemodule.book.read.readerpage.local.LocalReadConfig
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.daltedex.literaturemodule.view.BookCoverView
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageMode
import com.dalmeria.readerlib.page.PageStatus

/**
 * The init block casts the context to ReaderActivity to get its PageFactory, so inflating this
 * view under any other context throws ClassCastException.
 */
class BottomSettingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * When this is null, clicks still change settings and report events, but no one is notified of
     * the font, detail, more or theme actions.
     */
    private var clickListener: ReadBottomExpView.ReadBottomListener? = null
    /**
     * Read once in init; every spacing, size and page-mode change is pushed through this factory.
     */
    private val pageFactory: PageFactory

    /**
     * Local copy of the current text size step; the minus and plus buttons move it by one ordinal
     * and write it back to ReaderSettings.
     */
    private var pageText:PageText
    /**
     * Set from ReaderSettings in init and updated after a grid click; used to preselect the
     * matching swatch.
     */
    private var pageStyle: PageStyle

    private lateinit var pageStyleAdapter: PageStyleAdapter

    /**
     * Must stay parallel to pageStyles: the swatch at position i stands for pageStyles[i], so
     * position 0 is the cream image for CREAM_YELLOW and position 1 is read_yellow_02 for DEFAULT.
     * It is declared above the init block, so it is built before setupStyleList hands it to the
     * adapter.
     */
    private val bgDrawables =
        mutableListOf(
            ResUtils.getDrawable(R.drawable.icon_cream_page)!!,
            loadDrawable(R.color.read_yellow_02),
            loadDrawable(R.color.read_white_cover_01),
            loadDrawable(R.color.read_blue_02),
            loadDrawable(R.color.read_pink_02),
            loadDrawable(R.color.read_green_02)
        )

    /**
     * Grid order of the themes; getStyleIndex and the grid click both index into this list, so
     * reordering it also requires reordering bgDrawables.
     */
    private val pageStyles =
        mutableListOf(
            PageStyle.CREAM_YELLOW, PageStyle.DEFAULT, PageStyle.WHITE, PageStyle.BLUE, PageStyle.PINK, PageStyle.GREEN
        )

    private var book: Book? = null
    /**
     * Stays null until setFonts runs; until then updateFontName can only show the default label.
     */
    private var fonts: List<Font>? = null

    /**
     * Order matters: the layout must be inflated before any findViewById call. setupStyleList must
     * also run before applyPageStyle, which uses the lateinit pageStyleAdapter and would throw
     * UninitializedPropertyAccessException if the two calls were swapped.
     */
    init {
        View.inflate(context, R.layout.layout_read_bottom_setting_exp, this)

        pageFactory = (context as ReaderActivity).getPageFactory()
        pageStyle = ReaderSettings.instance.pageStyle
        pageText = ReaderSettings.instance.pageText
        findViewById<ManropeRegularTextView>(R.id.tv_font_size).text = pageText.textSize.toString()

        setupStyleList()
        click()

        applyPageStyle(pageStyle)
    }

    fun setClickListener(listener: ReadBottomExpView.ReadBottomListener?) {
        clickListener = listener
    }

    /**
     * Replaces the whole list and refreshes the label, so a saved font code can resolve to its
     * name once the list arrives.
     */
    fun setFonts(datas: ArrayList<Font>) {
        this.fonts = datas
        updateFontName()
    }

    /**
     * Linear search over pageStyles. For example, WHITE gives 2. A style not in the list falls
     * back to 0, the CREAM_YELLOW swatch, instead of failing.
     */
    private fun getStyleIndex(style:PageStyle):Int {
        pageStyles.forEachIndexed { index, candidate ->
            if (style == candidate) return index
        }
        return 0
    }


    /**
     * Called once from init; each handler below reports its own analytics event after or before
     * applying its change.
     */
    private fun click() {

        findViewById<TextView>(R.id.tv_font_mins).setOnClickListener {
            // Worked cases: ordinal 3 gives index 2 and the size shrinks one step; ordinal 1 gives
            // 0, which is raised to 1, so nothing changes; ordinal 0 gives -1 and the click is
            // ignored.
            var index= pageText.ordinal-1
            // index 0 is skipped, the smallest selectable size is at index 1
            if(index==0){
                index=1
            }
            if(index<0){
                return@setOnClickListener
            }
            pageText=PageText.values()[index]
            ReaderSettings.instance.pageText=pageText
            // The layout is refreshed only when the factory has finished loading and has a current
            // page; otherwise only ReaderSettings and the size label change here.
            if (pageFactory.pageStatus == PageStatus.STATUS_FINISH) {
                if(pageFactory.curPage!=null){
                    // Assumes the factory's config is a LocalReadConfig. The same object is
                    // refreshed from ReaderSettings and then passed back through setReadConfig.
                    val readConfig = pageFactory.readConfig as LocalReadConfig
                    readConfig.applyReaderSettings()
                    pageFactory.setReadConfig(readConfig)
                }

            }
            findViewById<ManropeRegularTextView>(R.id.tv_font_size).text = pageText.textSize.toString()
            EventReporter.reportValue("path_read_setting","key_read","key_read_font_mins")
        }

        findViewById<TextView>(R.id.tv_font_plus).setOnClickListener {
            // With N PageText values, ordinal N-1 gives N, which exceeds N-1, so the largest size
            // is a hard stop and the click does nothing.
            val index= pageText.ordinal+1
            if(index>PageText.values().size-1){
                return@setOnClickListener
            }
            pageText=PageText.values()[index]
            ReaderSettings.instance.pageText = pageText
            if (pageFactory.pageStatus == PageStatus.STATUS_FINISH) {
                if(pageFactory.curPage!=null){
                    val readConfig = pageFactory.readConfig as LocalReadConfig
                    readConfig.applyReaderSettings()
                    pageFactory.setReadConfig(readConfig)
                }

            }
            findViewById<ManropeRegularTextView>(R.id.tv_font_size).text = pageText.textSize.toString()
            EventReporter.reportValue("path_read_setting","key_read","key_read_font_plus")
        }

        // The three spacing buttons store fixed values of 1.3, 1.0 and 0.7. Unlike the size
        // buttons, they push the config without checking pageStatus or curPage. The value must be
        // stored before applyLineColors runs, because that method picks the highlighted button
        // from ReaderSettings. The event key ends with the value, for example
        // key_read_font_space_click_1.3.
        findViewById<ImageView>(R.id.tv_line_big).setOnClickListener {
            ReaderSettings.instance.lineInterval = 1.3f
            val readConfig = pageFactory.readConfig as LocalReadConfig
            readConfig.applyReaderSettings()
            pageFactory.setReadConfig(readConfig)
            applyLineColors(ReaderSettings.instance.pageStyle)
            EventReporter.reportValue("path_read_setting","key_read","key_read_font_space_click_"+ReaderSettings.instance.lineInterval)
        }

        findViewById<ImageView>(R.id.tv_line_middle).setOnClickListener {
            // This literal must equal the 1.0f that applyLineColors compares against exactly, or
            // no spacing button is highlighted.
            ReaderSettings.instance.lineInterval = 1.0f
            val readConfig = pageFactory.readConfig as LocalReadConfig
            readConfig.applyReaderSettings()
            pageFactory.setReadConfig(readConfig)
            applyLineColors(ReaderSettings.instance.pageStyle)
            EventReporter.reportValue("path_read_setting","key_read","key_read_font_space_click_"+ReaderSettings.instance.lineInterval)
        }

        findViewById<ImageView>(R.id.tv_line_small).setOnClickListener {
            // This literal must equal the 0.7f that applyLineColors compares against exactly, or
            // no spacing button is highlighted.
            ReaderSettings.instance.lineInterval = 0.7f
            val readConfig = pageFactory.readConfig as LocalReadConfig
            readConfig.applyReaderSettings()
            pageFactory.setReadConfig(readConfig)
            applyLineColors(ReaderSettings.instance.pageStyle)
            EventReporter.reportValue("path_read_setting","key_read","key_read_font_space_click_"+ReaderSettings.instance.lineInterval)
        }

        // Each page-mode button sets the mode on the factory's theme object and in ReaderSettings.
        // It then assigns readTheme to itself so the property's setter runs; changing a field on
        // the theme alone does not go through that setter. applyPageModeColors reads
        // ReaderSettings.pageMode, so that value has to be stored before the call.
        findViewById<ManropeMediumTextView>(R.id.page_mode_sim).setOnClickListener {
            EventReporter.reportValue("path_read","key_read","click_page_mode_0")
            pageFactory.readTheme.pageMode = PageMode.SIMULATION
            ReaderSettings.instance.pageMode = PageMode.SIMULATION
            pageFactory.readTheme = pageFactory.readTheme
            applyPageModeColors(ReaderSettings.instance.pageStyle)
        }

        findViewById<ManropeMediumTextView>(R.id.page_mode_cover).setOnClickListener {
            EventReporter.reportValue("path_read","key_read","click_page_mode_1")
            pageFactory.readTheme.pageMode = PageMode.COVER
            ReaderSettings.instance.pageMode = PageMode.COVER
            pageFactory.readTheme = pageFactory.readTheme
            applyPageModeColors(ReaderSettings.instance.pageStyle)
        }

        findViewById<ManropeMediumTextView>(R.id.page_mode_slide).setOnClickListener {
            EventReporter.reportValue("path_read","key_read","click_page_mode_3")
            pageFactory.readTheme.pageMode = PageMode.SLIDE
            ReaderSettings.instance.pageMode = PageMode.SLIDE
            pageFactory.readTheme = pageFactory.readTheme
            applyPageModeColors(ReaderSettings.instance.pageStyle)
        }

        findViewById<ManropeMediumTextView>(R.id.page_mode_none).setOnClickListener {
            EventReporter.reportValue("path_read","key_read","click_page_mode_2")
            pageFactory.readTheme.pageMode = PageMode.NONE
            ReaderSettings.instance.pageMode = PageMode.NONE
            pageFactory.readTheme = pageFactory.readTheme
            applyPageModeColors(ReaderSettings.instance.pageStyle)
        }

        // Notifies the listener, records the page type, then starts FontSettingActivity with
        // request code 30001. The result goes to the hosting Activity's onActivityResult, not to
        // this view.
        findViewById<TextView>(R.id.tv_font_name).setOnClickListener {
            clickListener?.onBookmarkRequested()
            ReaderPageStats.setPageType("SET")
            (context as Activity).startActivityForResult(Intent(context,FontSettingActivity::class.java),30001)
            EventReporter.reportValue("path_read_setting","key_read","font_click")
        }

        // Only notifies the listener and records stats; this view does not open any screen itself.
        findViewById<RelativeLayout>(R.id.rl_book_detail).setOnClickListener {
            clickListener?.onRefreshRequested()
            ReaderPageStats.setPageType("DETAIL")
            EventReporter.reportValue("path_read_setting","key_read","click_read_detail")
        }

        findViewById<LinearLayout>(R.id.ll_more).setOnClickListener {
            clickListener?.onMenuDismissed()
            EventReporter.reportValue("path_read_setting","key_read","click_setting_more")
        }

    }


    /**
     * Six columns give one row for the six swatches. Removing the item animator lets
     * notifyItemChanged redraw cells without the change fade. In night mode no swatch is
     * preselected.
     */
    private fun setupStyleList() {

        pageStyleAdapter = PageStyleAdapter(bgDrawables)
        pageStyleAdapter.setHasStableIds(false)
        findViewById<RecyclerView>(R.id.read_setting_rv_bg).run {
            layoutManager = GridLayoutManager(this@BottomSettingView.context, 6)
            adapter = pageStyleAdapter
            itemAnimator = null
        }
        if(!ReaderSettings.instance.isNightMode){
            pageStyleAdapter.setSelectedPosition(getStyleIndex(pageStyle))
        }
        // A grid click leaves night mode and hands the chosen style to the listener. This view
        // does not call applyPageStyle here. The previously highlighted cell is found through
        // ReaderSettings.lastPageStyle, not the local pageStyle, which is updated only at the end.
        pageStyleAdapter.setOnItemClickListener { _, _, position ->
            ReaderSettings.instance.isNightMode = false
            clickListener?.onPageStyleChanged(pageStyles[position])
            pageStyleAdapter.setSelectedPosition(position)
            pageStyleAdapter.notifyItemChanged(getStyleIndex(ReaderSettings.instance.lastPageStyle))
            pageStyleAdapter.notifyItemChanged(position)
            pageStyle = pageStyles[position]
            EventReporter.reportValue("path_read_setting","key_read","click_read_theme_"+PageStyle.values()[position].name.toLowerCase())
        }
    }

    /**
     * Paints all four mode buttons with the faint colorexp10 fill, then overwrites the active one
     * with the full colorexp fill. SIMULATIONEXP shares the simulation button, and any other mode
     * leaves all four unhighlighted. The 15 is the corner value passed to roundRect.
     */
    private fun applyPageModeColors(style: PageStyle) {
        findViewById<ManropeRegularTextView>(R.id.tv_page_title).setTextColor(ContextCompat.getColor(context, style.pageColor.colorexp))
        findViewById<ManropeMediumTextView>(R.id.page_mode_sim)
            .setTextColor(ContextCompat.getColor(context, style.pageColor.colorexp))
        findViewById<ManropeMediumTextView>(R.id.page_mode_cover)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))
        findViewById<ManropeMediumTextView>(R.id.page_mode_none)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))
        findViewById<ManropeMediumTextView>(R.id.page_mode_slide)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))

        findViewById<ManropeMediumTextView>(R.id.page_mode_sim)
            .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<ManropeMediumTextView>(R.id.page_mode_cover)
            .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<ManropeMediumTextView>(R.id.page_mode_none)
            .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<ManropeMediumTextView>(R.id.page_mode_slide)
            .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)

        when(ReaderSettings.instance.pageMode){
            PageMode.SIMULATION,PageMode.SIMULATIONEXP->{
                findViewById<ManropeMediumTextView>(R.id.page_mode_sim)
                    .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
            }

            PageMode.COVER->{
                findViewById<ManropeMediumTextView>(R.id.page_mode_cover)
                    .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
            }

            PageMode.SLIDE->{
                findViewById<ManropeMediumTextView>(R.id.page_mode_slide)
                    .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
            }

            PageMode.NONE->{
                findViewById<ManropeMediumTextView>(R.id.page_mode_none)
                    .background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
            }
            else -> Unit
        }
    }

    /**
     * A null book clears the stored reference but leaves the previous title, author, cover and
     * status on screen. bookIsFinished equal to 1 shows the completed label and style; any other
     * value, including 0, shows the ongoing one.
     */
    fun setBook(book: Book?) {
        this.book = book
        book?.run {
            findViewById<ManropeBoldTextView>(R.id.tv_book_name).text = bookTitle
            findViewById<ManropeRegularTextView>(R.id.tv_book_author).text = bookAuthor
            findViewById<BookCoverView>(R.id.book_cover).loadCover(bookCoverImage)

                findViewById<ManropeRegularTextView>(R.id.tv_chapter_count).text = String.format(ResUtils.getString2(com.daltedex.literaturemodule.R.string.joy_reader_041),bookChapterNumber)

                if (bookIsFinished == 1) {
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).text = ResUtils.getString2(com.daltedex.literaturemodule.R.string.joy_detail_010)
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).setTextColor(Color.parseColor("#8E630A"))
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).setBackgroundResource(com.daltedex.literaturemodule.R.drawable.shape_book_detail_chapter_completed)
                } else {
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).text = ResUtils.getString2(com.daltedex.literaturemodule.R.string.joy_reader_050)
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).setTextColor(Color.WHITE)
                    findViewById<DDinProSemiBoldTextView>(R.id.tv_book_status).setBackgroundResource(com.daltedex.literaturemodule.R.drawable.shape_book_chapter_ongoing)
                }

        }
    }

    /**
     * The title and the two icons use full colorexp, while the author and chapter count use the
     * colorexp50 variant.
     */
    private fun applyBookInfoColors(style: PageStyle) {
        findViewById<ManropeBoldTextView>(R.id.tv_book_name).setTextColor(ContextCompat.getColor(context, style.pageColor.colorexp))
        findViewById<ManropeRegularTextView>(R.id.tv_book_author).setTextColor(ContextCompat.getColor(context, style.pageColor.colorexp50))
        findViewById<ManropeRegularTextView>(R.id.tv_chapter_count).setTextColor(ContextCompat.getColor(context, style.pageColor.colorexp50))
        DrawableUtils.tint(findViewById<ImageView>(R.id.iv_book_detail_arrow).drawable, ResUtils.getColor(style.pageColor.colorexp))
        DrawableUtils.tint(findViewById<ImageView>(R.id.iv_more).drawable, ResUtils.getColor(style.pageColor.colorexp))
    }

    /**
     * The !! makes a missing drawable resource throw at construction time, because bgDrawables
     * calls this from its initializer.
     */
    private fun loadDrawable(id: Int): Drawable {
        return ContextCompat.getDrawable(context, id)!!
    }

    /**
     * Uses the same pattern as the page-mode buttons: a faint fill on all three, then a full fill
     * on the one whose value exactly equals the stored interval. Any other stored interval leaves
     * none highlighted.
     */
    private fun applyLineColors(style: PageStyle) {
        findViewById<ManropeRegularTextView>(R.id.tv_line_title)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))

        DrawableUtils.tint(findViewById<ImageView>(R.id.tv_line_big).drawable, ResUtils.getColor(style.pageColor.colorexp))
        DrawableUtils.tint(findViewById<ImageView>(R.id.tv_line_middle).drawable,ResUtils.getColor(style.pageColor.colorexp))
        DrawableUtils.tint(findViewById<ImageView>(R.id.tv_line_small).drawable,ResUtils.getColor(style.pageColor.colorexp))

        findViewById<ImageView>(R.id.tv_line_big).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<ImageView>(R.id.tv_line_middle).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<ImageView>(R.id.tv_line_small).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)

        val interval = ReaderSettings.instance.lineInterval
        if(interval==1.3f){
            findViewById<ImageView>(R.id.tv_line_big).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
        }else if(interval==1.0f){
            findViewById<ImageView>(R.id.tv_line_middle).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
        }else if(interval==0.7f){
            findViewById<ImageView>(R.id.tv_line_small).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp),15)
        }

    }

    /**
     * Resets to a fixed default label first, so a cleared font name shows the default. It then
     * scans fonts for an entry whose code equals the saved name. If several match, the last one
     * wins; if fonts is null or nothing matches, the default stays.
     */
    fun updateFontName() {
        findViewById<TextView>(R.id.tv_font_name).text = "系统字体"
        ReaderSettings.instance.fontName?.let { fontName ->
            fonts?.forEach {
                if (it.code == fontName) {
                    findViewById<TextView>(R.id.tv_font_name).text=it.name
                }
            }
        }
    }
    /**
     * Repaints the whole panel for the given style and is used both from init and by outside
     * callers when the theme changes. The colours come from the style parameter, but the swatch
     * selection below comes from ReaderSettings.
     */
    fun applyPageStyle(style: PageStyle){

        background= ResUtils.getDrawable(style.pageColor.color4)
        findViewById<ManropeRegularTextView>(R.id.tv_font_title).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<ManropeRegularTextView>(R.id.tv_font_size).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<TextView>(R.id.tv_font_mins).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<TextView>(R.id.tv_font_plus).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<TextView>(R.id.tv_font_name).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<TextView>(R.id.tv_font_mins).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<TextView>(R.id.tv_font_plus).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        findViewById<TextView>(R.id.tv_font_name).background = DrawableUtils.roundRect(ResUtils.getColor(style.pageColor.colorexp10),15)
        DrawableUtils.tint(findViewById<ImageView>(R.id.img_font_arrow).drawable,ResUtils.getColor(style.pageColor.colorexp))

        applyLineColors(style)
        applyPageModeColors(style)
        applyBookInfoColors(style)
        findViewById<ManropeRegularTextView>(R.id.tv_color_title)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))
        findViewById<ManropeMediumTextView>(R.id.tv_more)
            .setTextColor(ContextCompat.getColor(context,style.pageColor.colorexp))
        findViewById<View>(R.id.line1)
            .setBackgroundColor(ContextCompat.getColor(context,style.pageColor.colorexp20))
        findViewById<View>(R.id.line2)
            .setBackgroundColor(ContextCompat.getColor(context,style.pageColor.colorexp20))
        findViewById<View>(R.id.line_top)
            .setBackgroundColor(ContextCompat.getColor(context,style.pageColor.colorexp20))

        // Night mode clears the selection with -1 and redraws the cell of lastPageStyle so its
        // highlight disappears. Otherwise the cell of the stored pageStyle is selected and
        // redrawn.
        if (ReaderSettings.instance.isNightMode) {
            pageStyleAdapter.setSelectedPosition(-1)
            pageStyleAdapter.notifyItemChanged(getStyleIndex(ReaderSettings.instance.lastPageStyle))
        } else {
            pageStyleAdapter.setSelectedPosition(getStyleIndex(ReaderSettings.instance.pageStyle))
            pageStyleAdapter.notifyItemChanged(getStyleIndex(ReaderSettings.instance.pageStyle))

        }
    }

}
