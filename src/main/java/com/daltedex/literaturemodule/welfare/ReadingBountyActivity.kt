/*
 * Shows the reading bounty page in one of two states taken from the entity that
 * ReadingBountyDelegate.getActiveEntity() returns. With status 100 it shows three selectable modes
 * and a countdown. With any other status it shows progress, rewards and a grid of recommended
 * books. initViews and the onDismissDialog callback both re-read the entity, bind the matching
 * state and report a page show. That report stores pageParams, which every later click event
 * copies. The countdown job is cancelled in onPause and restarted in onResume, and the
 * WelfareManager listener is added in initData and removed in onDestroy.
 */
package com.daltedex.literaturemodule.welfare

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.adapter.ReadingBountyBookAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingBountyEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.dialog.ReadingBountyConfirmDialog
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil
import kotlinx.android.synthetic.main.activity_reading_bounty.*
import kotlinx.coroutines.Job

/**
 * The activity registers itself as the WelfareViewListener, so dialog dismissals rebind the page
 * from fresh delegate state.
 */
class ReadingBountyActivity : BaseMvpFragmentActivity<MvpBinder>(),
    WelfareViewListener {

    /**
     * These are intent extra keys and source values; onBundleReady reads the keys, and
     * SOURCE_READER changes what the continue button does.
     */
    companion object {
        const val KEY_SOURCE = "KEY_SOURCE"
        const val KEY_BOOK_ID = "KEY_BOOK_ID"
        const val SOURCE_HOME = "WELFARE"
        const val SOURCE_READER = "READER"
    }


    /**
     * This keeps SOURCE_HOME when the launching intent has no KEY_SOURCE extra.
     */
    private var source: String = SOURCE_HOME
    /**
     * It stays 0 when no KEY_BOOK_ID extra was passed; the continue button treats any value <= 0
     * as having no book.
     */
    private var bookId: Long = 0L
    /**
     * This is set only in onPause, so onResume restarts the countdown after a real pause but not
     * on the first resume, when initViews has already started it.
     */
    private var wasPaused = false
    private var timerJob: Job? = null
    /**
     * This guards against duplicate fetches; it is reset only when the fetch returns no books, so
     * a later bind can try again.
     */
    private var recommendRequested = false

    /**
     * The route is written to the book's ntuModel before recording and launching, so the click
     * record and the reader entrance carry the same route.
     */
    private fun openBookReader(book: Book) {
        trackClick("read", book.bookId)
        book.ntuModel.route = NtuRoute.READER.value
        ReadingRecorder.recordReadAction(
            NtuAction.CLICK,
            book.bookId,
            book.ntuModel,
        )
        ActivityLauncher.startReader(
            this, BookReadEntrance(
                book.bookId,
                ntuModel = book.ntuModel,
            )
        )
    }

    private fun loadRecommendBooks() {
        if (recommendRequested) return
        recommendRequested = true
        ReadingBountyDelegate.fetchReadingBountyBooks { subTitle, books ->
            if (isFinishing || isDestroyed) return@fetchReadingBountyBooks
            if (books.isNullOrEmpty()) {
                oRecommend_label.visibility = View.GONE
                oRecommend.visibility = View.GONE
                // Clearing the flag lets a later onDismissDialog rebind request the list again.
                recommendRequested = false
                return@fetchReadingBountyBooks
            }
            if (subTitle.isNullOrEmpty()) {
                oRecommend_subTitle.visibility = View.GONE
            } else {
                oRecommend_subTitle.text = ResUtils.formatString(R.string.joy_bounty_030, subTitle)
                oRecommend_subTitle.visibility = View.VISIBLE
            }
            oRecommend_books.adapter = bookAdapter
            bookAdapter.setNewData(books)
            // The listener is set on each successful load; after the reader opens, this page
            // finishes so that back does not return to it.
            bookAdapter.setOnItemClickListener { _, _, position ->
                val book = bookAdapter.getItem(position)
                if (book != null) {
                    openBookReader(book)
                    finish()
                }
            }
        }
    }

    private val bookAdapter by lazy { ReadingBountyBookAdapter() }

    /**
     * This stays empty until reportPageShow runs, so earlier clicks report only action and bookid.
     */
    private var pageParams: Map<String, Any> = LinkedHashMap()


    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int = R.layout.activity_reading_bounty

    override fun shouldApplyStatusBar(): Boolean = false
    override fun setTopSpaceWithCutout(topSpace: View?) {
    }

    /**
     * Unlike initViews, a missing entity here leaves the page as it is instead of finishing. The
     * rebind also reports the page show again, which refreshes pageParams.
     */
    override fun onDismissDialog() {
        val entity = ReadingBountyDelegate.getActiveEntity() ?: return
        // status 100: no mode chosen yet, show the mode selection
        if (entity.status == 100) {
            bindPrepareModes(entity)
            // startPrepareTimer cancels any running job first, so repeated rebinds never stack
            // timers.
            startPrepareTimer()
        } else {
            bindOngoing(entity)
            loadRecommendBooks()
        }
        reportPageShow(entity)
    }

    override fun initViews() {
        val entity = ReadingBountyDelegate.getActiveEntity()
        if (entity == null) {
            // skipInit is set before finishing, and the early return means no state is bound.
            skipInit = true
            finish()
            return
        }
        if (entity.status == 100) {
            bindPrepareModes(entity)
            startPrepareTimer()
        } else {
            bindOngoing(entity)
            loadRecommendBooks()
        }
        reportPageShow(entity)
    }

    override fun initData() {
        StatusBarUtil.applyStatusBarStyle(
            this,
            android.graphics.Color.TRANSPARENT,
            null
        )
        smartTitleBar.initTitleBar(this)
        smartTitleBar.setScrollChange(scrollView)

        tvRules.setOnClickListener(this)
        // The callback recolours both the rules text and its icon, using light grey on a dark
        // title bar and near black otherwise.
        smartTitleBar.setTitleBarCallback { darkMode ->
            val textColor = if (darkMode) {
                "#D0D0D0"
            } else {
                "#1A1A1A"
            }
            tvRules.setTextColor(Color.parseColor(textColor))
            loadTintedDrawable(Color.parseColor(textColor), R.drawable.bounty_page_rules)?.let {
                tvRules.setCompoundDrawables(
                    it,
                    null,
                    null,
                    null
                )
            }
        }

        // The 480dp value caps the content width. For example, on a 411dp screen spaceWidth = 411
        // - 80 - 315 = 16dp, so px18 becomes 26dp and step4 13dp. On a 360dp screen spaceWidth is
        // negative, px18 stays 18dp and step4 is 9dp.
        var px18 = DimenUtils.dpToPx(18)
        val minWidth = DimenUtils.dpToPx(480)
        val cardWith = DimenUtils.dpToPx(105)

        val screenWidth: Int = ScreenUtil.getScreenSize(this)[0]
        val contentWidth: Int = screenWidth.coerceAtMost(minWidth)
        // width left over beside the three cards, spread into the item gaps
        val spaceWidth: Int = contentWidth - (DimenUtils.dpToPx(44) + px18 * 2) - 3 * cardWith

        if (spaceWidth > 0) {
            px18 += spaceWidth / 2
        }
        val step4 = px18 / 2
        oRecommend_books.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        oRecommend_books.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The offsets make both inner gaps equal. For column 0 the right offset is step4,
                // and for column 1 the left offset is step4/2, giving 1.5 × step4. Columns 1 and 2
                // give the same total. A position of -1 gives a column of -1, which matches no
                // branch and leaves left and right as passed in.
                val position = parent.getChildAdapterPosition(view)
                val column = position % 3
                outRect.top = 0
                outRect.bottom = DimenUtils.dpToPx(20)
                when (column) {
                    0 -> {
                        outRect.left = 0
                        outRect.right = step4
                    }
                    1 -> {
                        outRect.left = step4 / 2
                        outRect.right = step4 / 2
                    }
                    2 -> {
                        outRect.left = step4
                        outRect.right = 0
                    }
                }
            }
        })
        // This registration is paired with removeListener in onDestroy.
        WelfareManager.addListener(this, this)
    }

    /**
     * Bounds must be set because setCompoundDrawables draws nothing without them. When tint yields
     * null, this returns null and the caller keeps the old icon.
     */
    private fun loadTintedDrawable(
        color: Int,
        resId: Int
    ): Drawable? {
        val original = ResUtils.getDrawableFromContext(this, resId)
        val drawable = DrawableUtil.tint(original, color) ?: return null
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable
    }

    override fun onDestroy() {
        super.onDestroy()
        WelfareManager.removeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // The timer is stopped while the page is not visible; onResume restarts it from a freshly
        // computed remaining time.
        timerJob?.cancel()
        timerJob = null
        wasPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (wasPaused) {
            // startPrepareTimer itself does nothing unless the entity is still in status 100.
            startPrepareTimer()
        }
        wasPaused = false
    }

    override fun onBundleReady(bundle: Bundle?) {
        // source is overwritten only when the extra exists; bookId falls back to 0.
        intent.getStringExtra(KEY_SOURCE)?.let { source = it }
        bookId = intent.getLongExtra(KEY_BOOK_ID, 0L)
    }

    /** Clicks while the page is closing are ignored. */
    private fun isClickBlocked(): Boolean = isFinishing || isDestroyed

    /**
     * Clicks are dropped first while the page is finishing, then when the checker reports a repeat
     * on the same view within 1000 ms. Modes 0, 1 and 2 match the modeList indexes that
     * bindPrepareModes shows on cards A, B and C.
     */
    override fun onViewClick(view: View) {
        if (isClickBlocked()) {
            return
        }
        if (DoubleClickChecker.isDoubleClick(1000L, view)) {
            return
        }
        when (view.id) {
            R.id.stbBack -> {
                trackClick("back")
                finish()
            }
            R.id.tvRules -> {
                trackClick("rules")
                showRulesDialog()
            }
            R.id.pModeA -> {
                trackClick("small")
                showConfirmDialog(0)
            }
            R.id.pModeB -> {
                trackClick("middle")
                showConfirmDialog(1)
            }
            R.id.pModeC -> {
                trackClick("big")
                showConfirmDialog(2)
            }
            R.id.oProgress_action -> {
                trackClick("continue", bookId)
                // With no reader source and no book, this opens home tab 1 and leaves the page
                // open. Otherwise the page finishes, returning to whatever launched it.
                if (source != SOURCE_READER && bookId <= 0) {
                    ActivityLauncher.openHomeTabSlide(1)
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * It copies pageParams so the stored map is never changed. bookid is added only when passed,
     * which is why "back" and "rules" carry none.
     */
    private fun trackClick(action: String, bookId: Long? = null) {
        val params = pageParams.toMutableMap()
        params["action"] = action
        if (bookId != null) {
            params["bookid"] = bookId
        }
        EventReporter.reportPath("bounty_page_click", params)
    }

    /**
     * The dialog lists five rule strings under one title.
     */
    private fun showRulesDialog() {
        val title = ResUtils.getString2(R.string.joy_welfare_066)
        val rules = arrayListOf(
            ResUtils.getString2(R.string.joy_bounty_008),
            ResUtils.getString2(R.string.joy_bounty_009),
            ResUtils.getString2(R.string.joy_bounty_010),
            ResUtils.getString2(R.string.joy_bounty_011),
            ResUtils.getString2(R.string.joy_bounty_012)
        )
        WelfareTipsDialog.show(supportFragmentManager, title, rules)
    }

    private fun startPrepareTimer() {
        timerJob?.cancel()
        timerJob = null
        // A missing entity, or any status other than 100, leaves timerJob null and starts nothing.
        val entity = ReadingBountyDelegate.getActiveEntity()
        if (entity == null || entity.status != 100) return
        val remain = ReadingBountyDelegate.getCountDownSec(entity)
        // onTick uses a safe call on the timer view. onFinish drops the job so a later resume
        // starts a new one.
        timerJob = ReadingBountyDelegate.startActTimer(
            this,
            totalSecond = remain,
            onTick = { timer ->
                pStep1_timer?.text = timer
            },
            onFinish = {
                timerJob?.cancel()
                timerJob = null
            }
        )
    }

    private fun showConfirmDialog(mode: Int) {
        // The dialog passes back the confirmed mode. Loading is shown before the join request and
        // dismissed only in its completion callback.
        ReadingBountyConfirmDialog.show(
            supportFragmentManager,
            mode,
            onAction = { confirmMode ->
                showLoading()
                ReadingBountyDelegate.joinReadingBounty(confirmMode) {
                    dismissLoading()
                }
            },
        )
    }

    /**
     * Each card is filled only when modeList has that index. A shorter or null list leaves the
     * missing cards with their layout defaults, and all three click listeners are still set. Only
     * card A shows the recent-average tip.
     */
    private fun bindPrepareModes(entity: WelfareReadingBountyEntity) {
        ongoingContainer.visibility = View.GONE
        prepareContainer.visibility = View.VISIBLE

        entity.modeList?.getOrNull(0)?.let {
            pModeA_title.text = ResUtils.formatString(
                R.string.joy_bounty_020,
                it.chapterNum,
                it.chapterAvg
            )
            pModeA_tip.text = ResUtils.formatString(
                R.string.joy_bounty_021,
                it.recentChapterAvg
            )
            // A couponReward of 0 or less hides the coupon badge; otherwise it shows as a
            // percentage, e.g. 15 gives "15%".
            if (it.couponReward > 0) {
                pModeA_couponReward.text = "${it.couponReward}%"
                pModeA_couponContainer.visibility = View.VISIBLE
            } else {
                pModeA_couponContainer.visibility = View.GONE
            }
            pModeA_coinReward.text = "${it.coinReward}"
        }

        entity.modeList?.getOrNull(1)?.let {
            pModeB_title.text = ResUtils.formatString(
                R.string.joy_bounty_020,
                it.chapterNum,
                it.chapterAvg
            )
            if (it.couponReward > 0) {
                pModeB_couponReward.text = "${it.couponReward}%"
                pModeB_couponContainer.visibility = View.VISIBLE
            } else {
                pModeB_couponContainer.visibility = View.GONE
            }
            pModeB_coinReward.text = "${it.coinReward}"
        }

        entity.modeList?.getOrNull(2)?.let {
            pModeC_title.text = ResUtils.formatString(
                R.string.joy_bounty_020,
                it.chapterNum,
                it.chapterAvg
            )
            if (it.couponReward > 0) {
                pModeC_couponReward.text = "${it.couponReward}%"
                pModeC_couponContainer.visibility = View.VISIBLE
            } else {
                pModeC_couponContainer.visibility = View.GONE
            }
            pModeC_coinReward.text = "${it.coinReward}"
        }

        pModeA.setOnClickListener(this)
        pModeB.setOnClickListener(this)
        pModeC.setOnClickListener(this)
    }

    private fun bindOngoing(entity: WelfareReadingBountyEntity) {
        prepareContainer.visibility = View.GONE
        ongoingContainer.visibility = View.VISIBLE

        oProgress_days.text = ReadingBountyDelegate.formatCountDownDays(entity)

        oProgress_new.visibility = if (entity.isUpgrade) View.VISIBLE else View.GONE

        // Without a current mode the rate is 0, so the coupon light and container are both hidden.
        val couponRate = entity.getCurrentMode()?.couponReward ?: 0
        if (couponRate > 0) {
            oProgress_couponReward.text = "${couponRate}%"
            oProgress_couponLight.visibility = View.VISIBLE
            oProgress_couponContainer.visibility = View.VISIBLE
        } else {
            oProgress_couponLight.visibility = View.GONE
            oProgress_couponContainer.visibility = View.GONE
        }
        oProgress_coinReward.text = "${entity.modeReward}"

        // chapterNum falls back to 1 so the progress bar max is never 0 when no mode is found.
        val chapterNum = entity.getCurrentMode()?.chapterNum ?: 1
        val subTitle = SpannableStringBuilder()
        val unlocked = "${entity.unlockedCount}"
        val unlockedText = ResUtils.formatString(
            R.string.joy_bounty_027,
            entity.unlockedCount,
            chapterNum
        )
        subTitle.append(unlockedText)
        // The span colours the first place where the unlocked count's digits appear in the
        // formatted text. If the digits do not appear, the text is left plain.
        val unlockedStart = unlockedText.indexOf(unlocked)
        if (unlockedStart >= 0) {
            subTitle.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFE829")),
                unlockedStart,
                unlockedStart + unlocked.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        oProgress_subTitle.text = SpannedString(subTitle)

        // The value is clamped so over-completion shows 0 rather than a negative number: 12
        // unlocked of 10 gives 0, not -2.
        val remaining = (chapterNum - entity.unlockedCount).coerceAtLeast(0)
        val remainingText = "${remaining}"
        val remainingTipText = ResUtils.formatString(R.string.joy_bounty_028, remaining)
        val subTip = SpannableStringBuilder()
        subTip.append(remainingTipText)
        val tipStart = remainingTipText.indexOf(remainingText)
        if (tipStart >= 0) {
            subTip.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFE829")),
                tipStart,
                tipStart + remainingText.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The TypefaceSpan(Typeface) constructor needs API 28, so older devices get only the
            // colour highlight.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                subTip.setSpan(
                    TypefaceSpan(
                        com.daltedex.library.utils.TypefaceCache.getTypeface(
                            "fonts/Manrope_Bold.ttf"
                        )
                    ),
                    tipStart,
                    tipStart + remainingText.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        oProgress_subTip.text = SpannedString(subTip)

        // ProgressBar keeps progress within max, so an unlocked count above chapterNum just shows
        // a full bar.
        oProgress_bar.max = chapterNum
        oProgress_bar.progress = entity.unlockedCount

        oProgress_action.setOnClickListener(this)
    }

    /**
     * The stored params become the base of every click event. The show event receives a mutable
     * copy.
     */
    private fun reportPageShow(entity: WelfareReadingBountyEntity) {
        val params = ReadingBountyDelegate.buildUsageMap(entity)
        pageParams = params
        EventReporter.reportPath("bounty_page_show", params.toMutableMap())
    }
}
