/*
 * Renders a reading-streak reward panel with up to four day items, a pointer arrow under the
 * selected day, and below them either the selected day's task list or a tomorrow-reward tip. bind
 * must run after inflation to fill anything in. It stores source, bookId and chapterId, which the
 * margin sizing, the adapter flag and event tracking read later. It picks the selected day from
 * the steps' today and finished flags and lays out the day row at once. The task area renders only
 * after an asynchronous camp-book lookup returns. Task clicks report a click event first and then
 * reach the caller's listener.
 */
package com.daltedex.literaturemodule.welfare.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProExtraBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.adapter.ContinueReadStepTaskAdapter
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTask
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskStep
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate

/**
 * 连续读福利组件
 * 由 ConstraintLayout 布局
 */
@SuppressLint("ViewConstructor")
class ContinueReadGiftView(context: Context, attr: AttributeSet?) : ConstraintLayout(context, attr) {

    /**
     * Replaced with a new adapter each time renderStep shows today's tasks.
     */
    private var stepAdapter: ContinueReadStepTaskAdapter? = null

    private var bookId: Long = 0
    private var chapterId: Int = 0
    /**
     * Set by bind. "virtual" selects wider margins and a false adapter flag, and "read" adds the
     * is_advertisebook event parameter.
     */
    private var source: String = ""

    /**
     * Called after the click event is reported, so a listener that changes the screen still gets
     * tracked.
     */
    private var taskClickListener: ((ContinueReadTask) -> Unit)? = null

    init {
        // Attaches the layout's children to this view, so every findViewById below searches them.
        inflate(context, R.layout.view_continue_reading_gift, this)
    }

    @SuppressLint("SetTextI18n")
    fun bind(
        act: WelfareSeriesBookAct,
        source: String,
        bookId: Long,
        chapterId: Int,
        listener: ((ContinueReadTask) -> Unit)? = null
    ) {
        // Assigned before anything else because adjustItemMargins, renderStep and trackGiftEvent
        // read these fields.
        this.source = source
        this.bookId = bookId
        this.chapterId = chapterId
        taskClickListener = listener

        findViewById<DDinProExtraBoldTextView>(R.id.tv_total_reward)?.apply {
            text = "+${act.totalRewardNum}"
        }

        // Null when no step has isToday == 1. indexOfFirst then gives -1, so step 0 gets the
        // tomorrow flag and selectIndex stays -1.
        val todayStep = act.steps?.firstOrNull { it.isToday == 1 }

        // 这里的index从0开始
        val realTodayIndex = act.steps?.indexOfFirst { it == todayStep } ?: 0

        // Mutates the shared act's step, so the day item views see the tomorrow flag when they
        // bind.
        act.steps?.getOrNull(realTodayIndex + 1)?.let { it.isTomorrow = true }

        // A finished today moves the selection one day ahead. For example, with today at index 1
        // and finished, selectIndex is 2, and renderStep then shows the tomorrow panel. The
        // selection stays on today when there is no next step.
        val selectIndex = if (todayStep != null && todayStep.isFinished == 1 && act.steps?.getOrNull(realTodayIndex + 1) != null) realTodayIndex + 1 else realTodayIndex

        // Must follow the source assignment above, since margins and arrow sizes depend on it.
        adjustItemMargins()

        // Runs synchronously, so the day row and pointer appear before the task area does.
        updateDayViews(act, selectIndex)

        // The callback may arrive later. Only the selected step's tasks get the book title, and a
        // null book leaves an empty name.
        BookRepository.getInstance().getCampBookAsync { book ->
            // set book name into every task to display
            act.steps?.getOrNull(selectIndex)?.also { stepBean ->
                stepBean.taskList?.forEach {
                    it.campBookName = book?.bookTitle ?: ""
                }
            }
            // 根据 selectIndex，展示显示下面的内容
            renderStep(selectIndex, realTodayIndex, act.steps?.getOrNull(selectIndex))
        }

        // The tips icon only shows a fixed styled toast.
        findViewById<ImageView>(R.id.iv_tips)?.setOnClickListener {
            ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_welfare_248))
        }

        // A null action makes this the show event rather than a click.
        trackGiftEvent(null)
    }

    /**
     * selectIndex above todayIndex means tomorrow is selected. For example, todayIndex 1 and
     * selectIndex 2 hide the list and show the tip.
     */
    private fun renderStep(selectIndex: Int, todayIndex: Int, step: ContinueReadTaskStep?) {
        // Hidden on every render so a previous extra-reward row never lingers; only the today
        // branch below can show it again.
        findViewById<LinearLayout>(R.id.ll_extra_reward)?.visibility = View.GONE
        // 如果展示的是明天的任务，则不展示 RecyclerView
        if (selectIndex > todayIndex) {
            findViewById<RecyclerView>(R.id.rv_tasks)?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cl_tomorrow_tips)?.visibility = View.VISIBLE
            findViewById<ManropeExtraBoldTextView>(R.id.tv_tomorrow_reward)?.text = "+${step?.totalRewardNum}"
            return
        }

        // 展示今天的任务
        findViewById<RecyclerView>(R.id.rv_tasks)?.visibility = View.VISIBLE

        // With two tasks and bothFinishedReward 50, the extra row shows "+50" plus a tip formatted
        // with 2. A single task never shows it.
        val taskNum = step?.taskList?.size ?: 0
        val extraReward = step?.bothFinishedReward ?: 0
        if (taskNum > 1 && extraReward > 0) {
            findViewById<LinearLayout>(R.id.ll_extra_reward)?.visibility = View.VISIBLE
            findViewById<ManropeBoldTextView>(R.id.tv_extra_amount)?.text = "+$extraReward"
            findViewById<ManropeSemiBoldTextView>(R.id.tv_extra_tips)?.text =
                ResUtils.formatString(R.string.joy_welfare_241, taskNum)
        }
        findViewById<ConstraintLayout>(R.id.cl_tomorrow_tips)?.visibility = View.GONE
        findViewById<ManropeExtraBoldTextView>(R.id.tv_tomorrow_reward)?.text = "+${step?.totalRewardNum}"
        // The flag is true for every source except "virtual".
        val adapter = ContinueReadStepTaskAdapter(source != "virtual")
        stepAdapter = adapter
        findViewById<RecyclerView>(R.id.rv_tasks)?.layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_tasks)?.adapter = adapter

        // Data goes in before the callback is set; the callback only matters once a task is
        // clicked.
        adapter.setNewData(step?.taskList)

        // Maps task type "bid" to action "1" and every other type to "2".
        adapter.setCallback { task ->
            val action = if (task.type == "bid") "1" else "2"
            trackGiftEvent(action)

            // react to task click
            taskClickListener?.invoke(task)
        }
    }

    /**
     * Non-"virtual" sources get 13dp starts and 7x10dp arrows, while "virtual" gets 17dp starts
     * and the default 9x12dp arrows.
     */
    private fun adjustItemMargins() {
        val marginBig = DimenUtils.dpToPx(17)
        var defaultWidth = DimenUtils.dpToPx(9)
        var defaultHeight = DimenUtils.dpToPx(12)

        // constrain ConstraintLayout to adjust margins
        if (source != "virtual") {
            val marginSmall = DimenUtils.dpToPx(13)
            marginStartAll(marginSmall)
            defaultWidth = DimenUtils.dpToPx(7)
            defaultHeight = DimenUtils.dpToPx(10)
        } else {
            marginStartAll(marginBig)
        }

        // adjust arrows size
        findViewById<AppCompatImageView>(R.id.iv_arrow_1)?.also {
            // Assigning the params back is what requests a new layout with the changed size.
            val layoutParams = it.layoutParams
            layoutParams.width = defaultWidth
            layoutParams.height = defaultHeight
            it.layoutParams = layoutParams
        }
        findViewById<AppCompatImageView>(R.id.iv_arrow_2)?.also {
            val layoutParams = it.layoutParams
            layoutParams.width = defaultWidth
            layoutParams.height = defaultHeight
            it.layoutParams = layoutParams
        }
        findViewById<AppCompatImageView>(R.id.iv_arrow_3)?.also {
            val layoutParams = it.layoutParams
            layoutParams.width = defaultWidth
            layoutParams.height = defaultHeight
            it.layoutParams = layoutParams
        }
    }

    /**
     * Only days 2 to 4 are shifted, while day 1 keeps its layout margin. The cast assumes each
     * item is a direct child of this ConstraintLayout.
     */
    private fun marginStartAll(startMargin: Int) {
        val dayIds = intArrayOf(R.id.view_day_2, R.id.view_day_3, R.id.view_day_4)
        for (id in dayIds) {
            findViewById<ContinueReadTaskItemView>(id)?.also {
                val layoutParams = it.layoutParams as LayoutParams
                layoutParams.marginStart = startMargin
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Each of the four slots is hidden when its step is missing. The arrow after days 1 to 3 is
     * hidden with it, and day 4 has no arrow.
     */
    private fun updateDayViews(act: WelfareSeriesBookAct, selectIndex: Int) {

        val viewDay1 = findViewById<ContinueReadTaskItemView>(R.id.view_day_1)
        val step1 = act.steps?.getOrNull(0)
        if (step1 == null || viewDay1 == null) {
            viewDay1?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_arrow_1)?.visibility = View.GONE
        } else {
            viewDay1.bindTaskStep(0, selectIndex, step1)
        }

        val viewDay2 = findViewById<ContinueReadTaskItemView>(R.id.view_day_2)
        val step2 = act.steps?.getOrNull(1)
        if (step2 == null || viewDay2 == null) {
            viewDay2?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_arrow_2)?.visibility = View.GONE
        } else {
            viewDay2.bindTaskStep(1, selectIndex, step2)
        }

        val viewDay3 = findViewById<ContinueReadTaskItemView>(R.id.view_day_3)
        val step3 = act.steps?.getOrNull(2)
        if (step3 == null || viewDay3 == null) {
            viewDay3?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_arrow_3)?.visibility = View.GONE
        } else {
            viewDay3.bindTaskStep(2, selectIndex, step3)
        }

        val viewDay4 = findViewById<ContinueReadTaskItemView>(R.id.view_day_4)
        val step4 = act.steps?.getOrNull(3)
        if (step4 == null || viewDay4 == null) {
            viewDay4?.visibility = View.GONE
        } else {
            viewDay4.bindTaskStep(3, selectIndex, step4)
        }

        // Any selectIndex outside 0 to 3, such as -1 when no step is today, points the arrow at
        // day 1.
        val toastLink = when(selectIndex) {
            0 -> R.id.view_day_1
            1 -> R.id.view_day_2
            2 -> R.id.view_day_3
            3 -> R.id.view_day_4
            else -> R.id.view_day_1
        }

        // Constraining both start and end to the same day item centres the pointer under it.
        findViewById<AppCompatImageView>(R.id.iv_toast_arrow)?.also {
            val layoutParams = it.layoutParams as LayoutParams
            layoutParams.startToStart = toastLink
            layoutParams.endToEnd = toastLink
            it.layoutParams = layoutParams
        }
    }

    /**
     * Reads the delegate's current act rather than the one given to bind, and reports nothing
     * while it is null.
     */
    private fun trackGiftEvent(action: String? = null) {
        val act = ContinueReadGiftDelegate.currentAct ?: return

        val todayTask = act.getTodayTask()

        val eventParam = mutableMapOf(
            "position" to source,
            "day" to act.dayUsage,
            "day_num" to act.finishStepCount,
            "bookid" to bookId,
            "chapterid" to chapterId,
            "status" to if (todayTask?.isFinished == 1) 1 else 0
        )

        // Only the "read" source compares the book with the campaign's book ID, giving 1 on a
        // match and 0 otherwise.
        if (source == "read") {
            val advBook = CampaignConfig.getBookIdOutsideSpecialRange()
            eventParam["is_advertisebook"] = if (bookId == advBook) 1 else 0
        }

        // The event IDs are the same fixed strings for every source, and source goes only into
        // "position".
        var eventId = "virtual_continue_reading_gift_show"

        // A non-null action turns this into a click event that carries the action.
        if (action != null) {
            eventParam.put("action", action)
            eventId = "virtual_continue_reading_gift_click"
        }

        EventReporter.reportPath(eventId, eventParam)
    }
}
