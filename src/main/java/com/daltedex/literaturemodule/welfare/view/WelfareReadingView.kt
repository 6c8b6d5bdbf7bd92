/*
 * Shows the reading-reward tasks in one card and keeps each section in step with cached task data:
 * a newcomer gift, a read-app promotion, a new-book task, a continue-reading task, a listening
 * task and a browse task. bindCallback redraws every section from WelfareManager and the
 * delegates. Each section hides its container when it has no data. updateTaskVisibility then picks
 * separators and the theme from the containers left visible, so it must run last. Clicks go
 * through onClick. Claim actions call onLoginRequest before the request and onTaskComplete in both
 * callbacks, then redraw their section and show a toast. checkExposure reports each section's show
 * event once until resetExposure clears the flags.
 */
package com.daltedex.literaturemodule.welfare.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import base.common.util.dimen.dpToPx
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.utils.AudioTimeTracker
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.WelfareAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.delegate.BrowseYMLDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate
import com.daltedex.literaturemodule.welfare.dialog.ReadAppGuideDialog
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import kotlinx.android.synthetic.main.view_welfare_reading.view.*

class WelfareReadingView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {
    // Readable from outside but written only by setNewTask, as "<finishedNum + 1>_<limit>". For
    // example, finishedNum 0 and limit 2 give "1_2". It is sent with the new-book click event.
    companion object {
        var readingTag = "1_1"
            private set
    }

    // Remembers the theme last applied so setReadingTheme can skip repeat work. Starts false,
    // which matches the white background set in init.
    private var readingThemeOn = false
    // Non-null only after startRotateAnimation, which runs only in the claimable newcomer state.
    // pause and resume act on this instance.
    private var progressAnimator: AnimatorSet? = null
    // Limits kept for exposure events. setNewTask and setContinueTask reset them to 0 when their
    // section is hidden.
    private var newTaskLimit = 0
    private var continueTaskLimit = 0
    // 0 means the time is not reached, 1 claimable and 2 claimed. It drives the click branch and
    // is sent with the click and show events. It keeps its last value when the section is hidden.
    private var audioStatus = 0
    // 0 while not acquired, 1 once acquired; sent with the browse click and show events.
    private var ymlStatus = 0
    // Assigned in bindCallback. Until then login and completion notifications are skipped through
    // the safe calls.
    private var adapterCallback: WelfareAdapter.WelfareAdapterCallback? = null

    // One flag per section so each show event fires once. checkExposure sets them and
    // resetExposure clears them.
    private var newComerShown = false
    private var readAppShown = false
    private var newTaskShown = false
    private var continueTaskShown = false
    private var continueBook2Shown = false
    private var audioShown = false
    private var ymlShown = false

    init {
        // Inflates into this view itself, so the synthetic view references below resolve against
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.view_welfare_reading, this)
        setBackgroundColor(Color.WHITE)
    }

    // (completed, total) from the last updateNewComer. onClick uses the gap to choose between a
    // "tasks remaining" toast and a claim. The default 0 to 1 counts as one task remaining before
    // any update.
    private var newComerRewardRange: Pair<Int, Int> = 0 to 1
    // Event parameters rebuilt on every updateNewComer; reports pass a copy.
    private var trackParams: Map<String, Any> = mutableMapOf()
    private fun updateNewComer() {
        // Clears any earlier wobble first. Without this, a badge that was claimable would keep
        // rotating after a claim or a refresh.
        progressAnimator?.cancel()
        progressAnimator = null
        newComerProgress.rotation = 0F
        // With no newcomer detail the whole section is hidden and no animator is left behind.
        val detail = WelfareManager.getNewUserDetail() ?: run {
            newComerContainer.isVisible = false
            return
        }
        newComerContainer.isVisible = true
        val startDate = DateTimeUtils.formatShortDate(detail.startTimestamp)
        val endDate = DateTimeUtils.formatShortDate(detail.endTimestamp)
        newComerReward.text = "+${detail.rewardNum}"
        newComerPeriod.text = "($startDate-$endDate)"
        // Counts at most 3 tasks. For example, 2 of 3 done gives current 2 and total 3, and the
        // subtitle is formatted with 3.
        val (current, total) = computeTaskProgress(3)
        newComerRewardRange = current to total
        newComerSubTitle.text = ResUtils.formatString(R.string.joy_welfare_200, total)
        // The highlighted badge style is used only when every counted task is done and the gift is
        // not yet acquired.
        if (!detail.isAcquired && current >= total) {
            newComerProgress.setTextColor(Color.parseColor("#761C00"))
            newComerProgress.typeface = TypefaceCache.getTypeface("fonts/DDinPro_SemiBold.otf")
            newComerProgress.setBackgroundResource(R.drawable.shape_new_comer_progress_full)
        } else {
            newComerProgress.setTextColor(Color.parseColor("#E1E1E1"))
            newComerProgress.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Medium.otf")
            newComerProgress.setBackgroundResource(R.drawable.shape_new_comer_progress)
        }
        var status: Int // 0: in progress, 1: ready to claim, 2: claimed
        // Branch order matters: acquired is checked first, so a claimed gift shows fixed text and
        // takes no clicks even when current >= total.
        when {
            detail.isAcquired -> {
                newComerProgress.text = ResUtils.getString2(R.string.joy_welfare_020)
                newComerIcon.setOnClickListener(null)
                status = 2
            }
            current >= total -> {
                newComerProgress.text = ResUtils.getString2(R.string.joy_welfare_051)
                // This is the only branch that creates progressAnimator.
                startRotateAnimation()
                newComerIcon.setOnClickListener(this)
                status = 1
            }
            else -> {
                newComerProgress.text = "$current/$total"
                newComerIcon.setOnClickListener(this)
                status = 0
            }
        }
        // startTimestamp is scaled by 1000 before daysFromNow, and the +1 makes the start day
        // count as day 1.
        trackParams = mutableMapOf(
            "tasks" to total,
            "complete_tasks" to current,
            "days" to (DateTimeUtils.daysFromNow(detail.startTimestamp * 1000) + 1),
            "status" to status,
            "coins" to detail.rewardNum
        )
    }

    // Counts up to four tasks. The new-book task's first subtask always counts if present. The
    // continue-reading first subtask counts only when the book list is non-empty. Audio counts
    // only when audio is enabled. The browse detail counts if present. Each present task adds 1 to
    // total and each acquired one adds 1 to current. Example: all four present, two acquired, def
    // 3 gives 2 to 3. None present gives 0 to 1.
    private fun computeTaskProgress(def: Int): Pair<Int, Int> {
        var current = 0
        var total = 0
        val begin = WelfareManager.getNewBookTask()?.tasks?.firstOrNull()
        if (begin != null) {
            total++
            if (begin.isAcquired) current++
        }
        val read = WelfareManager.getContinueReadingTask()?.tasks?.firstOrNull()?.takeIf {
            !WelfareManager.books.isNullOrEmpty()
        }
        if (read != null) {
            total++
            if (read.isAcquired) current++
        }
        val audio = WelfareManager.getTtsAudioDetail()?.takeIf {
            EzUtil.isAudioEnabled()
        }
        if (audio != null) {
            total++
            if (audio.isAcquired) current++
        }
        val yml = WelfareManager.getBrowseYmlDetail()
        if (yml != null) {
            total++
            if (yml.isAcquired) current++
        }
        // at most def tasks, at least one
        val count = total.coerceAtMost(def).coerceAtLeast(1)
        // Caps current to the capped total. Four present tasks, all acquired, with def 3 give 3 to
        // 3, not 4 to 3.
        return current.coerceAtMost(count) to count
    }

    // Claims the newcomer gift. It does nothing when there is no detail or taskId.
    private fun doNewComerTask() {
        val taskId = WelfareManager.getNewUserDetail()?.taskId ?: return
        // Each onLoginRequest here is paired with onTaskComplete in the success and failure
        // callbacks.
        adapterCallback?.onLoginRequest()
        WelfareManager.doReadingTask(taskId, 0, successCallback = {
            adapterCallback?.onTaskComplete()
            updateNewComer()
            ToastUtils.showWelfareRewardToast(context, it.rewardNum)
        }, failureCallback = {
            adapterCallback?.onTaskComplete()
            when (it) {
                WelfareErrorCode.ALREADY_DONE -> {
                    // On ALREADY_DONE the cached detail is marked locally by setting finishedNum
                    // to limitNum, and the section is redrawn from it.
                    WelfareManager.getNewUserDetail()?.let { detail ->
                        detail.finishedNum = detail.limitNum
                    }
                    updateNewComer()
                    ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_welfare_202))
                }
                else -> {
                    ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_welfare_032))
                }
            }
        })
    }

    // Redraws the read-app section from ReadAppDelegate. Later blocks override earlier ones: the
    // reward state sets the action and can replace the subtitle, and a landing book replaces the
    // action text and hides the "new" marker.
    private fun updateReadApp() {
        val task = ReadAppDelegate.getTask() ?: run {
            readAppContainer.isVisible = false
            return
        }
        readAppContainer.isVisible = true
        // A finished task shows the coin icon with "<unlockRewardLimit>+". An unfinished one shows
        // the card icon with the no-ad day count.
        if (ReadAppDelegate.isTaskDone()) {
            readAppNew.isVisible = false
            readAppReward.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_welfare_reading_coin, 0, 0, 0)
            readAppReward.text =  task.unlockRewardLimit.toString() + "+"
            readAppSubTitle.text = ResUtils.formatString(R.string.joy_welfare_194, task.unRecvReward)
        } else {
            readAppNew.isVisible = true
            readAppReward.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_welfare_reading_card, 0, 0, 0)
            val noAdDay = task.installRewardNoAdsDays
            // Picks the string pair by day count. For example, 3 days uses the _030 and _193
            // strings, and 1 day uses _029 and _192.
            if (noAdDay > 1) {
                readAppReward.text = ResUtils.formatString(R.string.joy_no_ad_card_030, noAdDay)
                readAppSubTitle.text = ResUtils.formatString(R.string.joy_welfare_193, noAdDay)
            } else {
                readAppReward.text = ResUtils.formatString(R.string.joy_no_ad_card_029, noAdDay)
                readAppSubTitle.text = ResUtils.formatString(R.string.joy_welfare_192, noAdDay)
            }
        }
        if (task.hasReward()) {
            readAppSubTitle.setTextColor(Color.parseColor("#FF4E1C"))
            readAppAction.text = ResUtils.getString2(R.string.joy_welfare_051)
            readAppAction.setBackgroundResource(R.drawable.shape_welfare_special_action_get)
        } else {
            // With no pending reward, the subtitle set above is replaced by a fixed string.
            readAppSubTitle.text =ResUtils.getString2(R.string.joy_welfare_191)
            readAppSubTitle.setTextColor(Color.parseColor("#919191"))
            readAppAction.text = ResUtils.getString2(R.string.joy_welfare_037)
            readAppAction.setBackgroundResource(R.drawable.shape_welfare_special_go)
        }
        val book = ReadAppDelegate.getLandingBook()
        if (book != null) {
            // A landing book hides the "new" marker even when the unfinished branch above showed
            // it.
            readAppNew.isVisible = false
            readAppBookContainer.isVisible = true
            readAppBookCover.loadHalfCornerCover(book.coverUrl)
            readAppBookName.text = book.bookName
            readAppBookTag1.text = book.labels?.getOrNull(0)
            readAppBookTag2.text = book.labels?.getOrNull(1)
            readAppAction.text = ResUtils.getString2(R.string.joy_welfare_044)
        } else {
            readAppBookContainer.isVisible = false
        }
        // Both listeners are attached whether or not the book block is visible. onClick resolves
        // the action from the task state at click time.
        readAppBookContainer.setOnClickListener(this)
        readAppAction.setOnClickListener(this)
    }

    private fun getReadAppReward() {
        adapterCallback?.onLoginRequest()
        ReadAppDelegate.getReadAppReward { success, result ->
            adapterCallback?.onTaskComplete()
            if (success && result != null) {
                var rewardTitle = ""
                var type = ""
                var bookId = 0L
                // If both a card count and coins come back, the card branch wins. If neither is
                // positive, type stays blank and no event or toast follows.
                when {
                    result.task4Cards > 0L -> { //无广告领取成功弹窗
                        rewardTitle = ResUtils.getString2(R.string.joy_welfare_196)
                        type = "download"
                        bookId = ReadAppDelegate.getTask()?.landingBook?.bookId ?: 0L
                    }
                    result.rewardNum > 0 -> { //金币领取成功弹窗
                        rewardTitle = ResUtils.getString2(R.string.joy_welfare_197)
                        type = "unlock"
                    }
                }
                if (type.isNotBlank()) {
                    val map = mutableMapOf(
                        "type" to type,
                        "coins" to (if (type == "unlock") result.rewardNum else 0),
                        "book_id" to bookId
                    )
                    EventReporter.reportPath("reward_readict_read_task_success_toast", map)

                    ToastUtils.showHeyBeautyRewardToast(context, rewardTitle, result.rewardNum, result.task4Cards)
                }
            }
        }
    }

    // showImmediately true caps the limit at 1, otherwise at 2. bindCallback passes true when the
    // book list is non-empty. Example: limitNum 5 with books present gives limit 1 and reward
    // rewardNum × 1.
    private fun setNewTask(showImmediately: Boolean) {
        val task = WelfareManager.getNewBookTask() ?: run {
            newTaskLimit = 0
            newContainer.isVisible = false
            return
        }
        newContainer.isVisible = true
        // Reads only the first subtask. If tasks is null or empty, the container stays visible
        // with its old content and newTaskLimit keeps its previous value.
        task.tasks?.firstOrNull()?.run {
            val limit = limitNum.coerceAtMost(if (showImmediately) 1 else 2)
            newTaskLimit = limit
            newReward.text = "+${rewardNum * limit}"
            readingTag = "${finishedNum + 1}_$limit"
            newSubTitle.text = String.format(ResUtils.getString2(R.string.joy_welfare_043), extraBookInterval, finishedNum, limit)
            // Once the finished count reaches the capped limit, the action is restyled and its
            // listener removed, so clicks stop.
            if (finishedNum >= limit) {
                newAdTag.isVisible = false
                newAction.setText(R.string.joy_welfare_020)
                newAction.setTextColor(Color.parseColor("#A1A1A1"))
                newAction.setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
                newAction.setOnClickListener(null)
            } else {
                newAdTag.isVisible = true
                newAction.setText(R.string.joy_welfare_044)
                newAction.setTextColor(Color.WHITE)
                newAction.setBackgroundResource(R.drawable.shape_welfare_special_go)
                newAction.setOnClickListener(this@WelfareReadingView)
            }
        }
    }

    // Shown only when both the task and at least one book exist. The limit is capped by the number
    // of books, so limitNum 3 with 2 books gives limit 2 and reward rewardNum × 2.
    private fun setContinueTask(books: List<Book>?) {
        val task = WelfareManager.getContinueReadingTask()
        if (task == null || books.isNullOrEmpty()) {
            continueTaskLimit = 0
            continueContainer.isVisible = false
            return
        }
        continueContainer.isVisible = true
        task.tasks?.firstOrNull()?.run {
            val limit = limitNum.coerceAtMost(books.size)
            continueTaskLimit = limit
            continueReward.text = "+${rewardNum * limit}"
            continueSubTitle.text = String.format(
                ResUtils.getString2(R.string.joy_welfare_005), extraBookInterval / 60, finishedNum, limit
            )
            continueTip.setOnClickListener(this@WelfareReadingView)
            // books[0] is reached only after the non-empty check above.
            continueBook1.bindBook(books[0])
            continueBook1.setOnClickListener(this@WelfareReadingView)
            // The second book slot is shown only when a second book exists, otherwise hidden.
            books.getOrNull(1)?.let {
                continueBook2.isVisible = true
                continueBook2.bindBook(it)
                continueBook2.setOnClickListener(this@WelfareReadingView)
            } ?: let {
                continueBook2.isVisible = false
            }
        }
    }

    // Hidden when audio is disabled or there is no detail. Otherwise audioStatus is set to 2, 1 or
    // 0 for onClick and the events.
    private fun updateAudioTask() {
        val finderDetail = WelfareManager.getTtsAudioDetail()

        if (!EzUtil.isAudioEnabled() || finderDetail == null) {
            audioContainer.isVisible = false
            return
        }

        audioContainer.isVisible = true
        audioReward.text = "+${finderDetail.rewardNum}"
        if (finderDetail.isAcquired) {
            audioSubTitle.setText(R.string.joy_audio_009)
            audioAction.setText(R.string.joy_audio_010)
            audioStatus = 2
        } else {
            val listen =
                AudioTimeTracker.getTodayAudioTime() >= finderDetail.extraBookInterval
            val duration = finderDetail.extraBookInterval / 60

            if (listen){
                audioSubTitle.text = ResUtils.formatString(
                    R.string.joy_audio_008, finderDetail.rewardNum
                )
                audioAction.setText(R.string.joy_welfare_051)
                audioStatus = 1 //可领
            }else {
                audioSubTitle.text = ResUtils.formatString(
                    R.string.joy_audio_007, duration
                )
                audioAction.setText(R.string.joy_audio_010)
                audioStatus = 0
            }
        }
        // Attached in every visible state, including claimed. There audioStatus is 2, so a click
        // opens the audio trailer instead of claiming.
        audioAction.setOnClickListener(this)
    }

    private fun doAudioTask() {
        // Claims the listening reward. The login and completion calls are paired as in
        // doNewComerTask.
        val taskId = WelfareManager.getTtsAudioDetail()?.taskId ?: return
        adapterCallback?.onLoginRequest()
        WelfareManager.doReadingTask(taskId, 0, successCallback = {
            adapterCallback?.onTaskComplete()
            updateAudioTask()
            ToastUtils.showWelfareRewardToast(context, it.rewardNum)
        }, failureCallback = {
            adapterCallback?.onTaskComplete()
            when (it) {
                WelfareErrorCode.ALREADY_DONE -> {
                    // Marks the cached audio detail as finished so the redraw below shows it as
                    // done.
                    WelfareManager.getTtsAudioDetail()?.let { detail ->
                        detail.finishedNum = detail.limitNum
                    }
                    updateAudioTask()
                    ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_audio_011))
                }
                else -> {
                    ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_welfare_032))
                }
            }
        })
    }

    // Hidden without a browse detail. Otherwise acquired state drives ymlStatus, the action style
    // and whether the action takes clicks.
    private fun updateYmlTask() {
        val finderDetail = WelfareManager.getBrowseYmlDetail()
        if (finderDetail == null) {
            ymlContainer.isVisible = false
            return
        }
        ymlContainer.isVisible = true

        val finished = finderDetail.isAcquired

        ymlReward.text = "+${finderDetail.rewardNum}"
        ymlSubTitle.text =
            ResUtils.formatString(R.string.joy_welfare_208, finderDetail.extraBookInterval)
        if (finished) {
            ymlStatus = 1
            ymlAction.setText(R.string.joy_welfare_117)
            ymlAction.setTextColor(Color.parseColor("#A1A1A1"))
            ymlAction.setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
            ymlAction.setOnClickListener(null)
        } else {
            ymlStatus = 0
            ymlAction.setText(R.string.joy_welfare_019)
            ymlAction.setTextColor(Color.WHITE)
            ymlAction.setBackgroundResource(R.drawable.shape_welfare_special_go)
            ymlAction.setOnClickListener(this)
        }
    }

    // The caller must bind before relying on this view's state. All section updates run before
    // updateTaskVisibility because it reads the container visibility they set.
    fun bindCallback(callback: WelfareAdapter.WelfareAdapterCallback) {
        adapterCallback = callback
        updateNewComer()
        updateReadApp()
        // Takes one snapshot of the book list and uses it for both the new-book cap and the
        // continue-reading list.
        WelfareManager.books.let {
            setNewTask(!it.isNullOrEmpty())
            setContinueTask(it)
        }
        updateAudioTask()
        updateYmlTask()
        updateTaskVisibility()
    }

    // Each separator shows only when its own section and at least one later section are visible.
    // Example: read-app and audio visible, the rest hidden, shows readAppSpace only.
    private fun updateTaskVisibility(){
        val newComerVisible = newComerContainer.visibility == View.VISIBLE
        val readAppVisible =  readAppContainer.visibility == View.VISIBLE
        val newVisible = newContainer.visibility == View.VISIBLE
        val continueVisible = continueContainer.visibility == View.VISIBLE
        val audioVisible = audioContainer.visibility == View.VISIBLE
        val ymlVisible = ymlContainer.visibility == View.VISIBLE

        // The welfare theme follows newcomer visibility. readingSpace is shown only when there is
        // no newcomer section.
        setReadingTheme(newComerVisible)
        if (newComerVisible) {
            readingSpace.isVisible = false
        }else{
            readingSpace.isVisible = true
        }
        if (readAppVisible && (newVisible || continueVisible || audioVisible ||ymlVisible)) {
            readAppSpace.isVisible = true
        }else{
            readAppSpace.isVisible = false
        }
        if (newVisible&&(continueVisible|| audioVisible||ymlVisible)) {
            newSpace.isVisible = true
        }else{
            newSpace.isVisible = false
        }
        if (continueVisible&&(audioVisible|| ymlVisible)) {
            continueSpace.isVisible = true
        }else{
            continueSpace.isVisible = false
        }
        if (audioVisible&&ymlVisible) {
            audioSpace.isVisible = true
        }else{
            audioSpace.isVisible = false
        }
    }

    override fun onClick(v: View?) {
        // Taps on the same view within 600 ms are dropped before any event or request.
        if (DoubleClickChecker.isDoubleClick(600L, v)) return

        when (v?.id) {
            R.id.newComerIcon -> {
                val newUser = WelfareManager.getNewUserDetail() ?: return
                if (newUser.isAcquired) return
                EventReporter.reportPath("new_comer_gift_reward_click", trackParams.toMutableMap())
                val range = newComerRewardRange
                // Example: range 1 to 3 gives remain 2 and a toast. Range 3 to 3 gives 0, so the
                // claim runs.
                val remain = range.second - range.first
                if (remain > 0) {
                    ToastUtils.showStyledToast(context, ResUtils.formatString(R.string.joy_welfare_201, remain))
                } else {
                    doNewComerTask()
                }
            }
            R.id.readAppBookContainer, R.id.readAppAction -> {
                val task = ReadAppDelegate.getTask() ?: return
                EventReporter.reportPath("reward_readict_read_task_click", ReadAppDelegate.buildEventParams())
                // A pending reward is claimed first. If the app is not installed and installStatus
                // is not 300, the guide dialog opens, but only with a FragmentActivity context.
                // Otherwise the package is launched with the book.
                if (task.hasReward()){
                    getReadAppReward()
                } else if (!ReadAppDelegate.isAppInstalled()
                    && task.installStatus !=300) {
                    val activity = context as? FragmentActivity ?: return
                    ReadAppGuideDialog.show(activity.supportFragmentManager, "task")
                } else {
                    WelfareManager.launchPackageWithBook(context, "com.novel.fiction.read.story.book")
                }
            }
            R.id.newAction -> {
                EventReporter.reportPath("rewards_daily_good_book_click", mutableMapOf<String, Any>("status" to readingTag))
                ActivityLauncher.startWelfareBook(v.context, "task")
            }
            R.id.continueTip -> {
                showRewardTips()
            }
            R.id.continueBook1 -> {
                continueBook1.onContinueReadClick()
            }
            R.id.continueBook2 -> {
                continueBook2.onContinueReadClick()
            }
            R.id.audioAction -> {
                // The status is reported before branching, so the event records which path the tap
                // took.
                EventReporter.reportValue("reward_listen_task_click", "status", audioStatus)
                if (audioStatus==1){
                    doAudioTask()
                }else{
                    ActivityLauncher.startAudioTrailer(v.context, "reward")
                }
            }
            R.id.ymlAction -> {
                EventReporter.reportValue("reward_browse_task_click", "status", ymlStatus)
                // The delegate is prepared before the browse page opens.
                BrowseYMLDelegate.prepare()
                ActivityLauncher.openYmlInCity()
            }
            else -> return
        }
    }

    // Does nothing when the theme is unchanged. Welfare mode switches the background and separator
    // colours and pulls the view up by 7.5 dp.
    private fun setReadingTheme(welfareMode: Boolean) {
        if (readingThemeOn == welfareMode) return
        readingThemeOn = welfareMode
        val spaceColor: Int
        if (welfareMode) {
            setBackgroundColor(Color.parseColor("#FFF8ED"))
            spaceColor = Color.parseColor("#FFD6AB")
        } else {
            setBackgroundColor(Color.WHITE)
            spaceColor = Color.parseColor("#F0F0F0")
        }
        readAppSpace.setBackgroundColor(spaceColor)
        newSpace.setBackgroundColor(spaceColor)
        continueSpace.setBackgroundColor(spaceColor)
        audioSpace.setBackgroundColor(spaceColor)

        val topOffset = if (welfareMode) -7.5f.dpToPx() else 0
        // The cast assumes the parent supplies margin layout parameters.
        val lp = layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = topOffset
        // Reassigning layoutParams is what makes the changed margin take effect in layout.
        layoutParams = lp
    }

    // Builds four tip lines for the dialog. The third uses the limit capped by the book count:
    // limit 3 with 1 book shows 1, and a null list shows 0. It does nothing without a
    // FragmentActivity or without the continue-reading detail.
    private fun showRewardTips() {
        val activity = context as? FragmentActivity ?: return
        val task = WelfareManager.getContinueReadingDetail() ?: return
        val title = String.format(
            ResUtils.getString2(R.string.joy_welfare_012),
            ResUtils.getString2(R.string.joy_welfare_004)
        )
        val tips = ArrayList<String>()
        tips.add(ResUtils.getString2(R.string.joy_welfare_008))
        tips.add(
            String.format(
                ResUtils.getString2(R.string.joy_welfare_009),
                task.extraBookInterval / 60
            )
        )
        tips.add(
            String.format(
                ResUtils.getString2(R.string.joy_welfare_010),
                task.limitNum.coerceAtMost(WelfareManager.books?.size ?: 0)
            )
        )
        tips.add(
            String.format(
                ResUtils.getString2(R.string.joy_welfare_011),
                1
            )
        )
        WelfareTipsDialog.show(activity.supportFragmentManager, title, tips)
    }

    fun pauseProgressAnimation() {
        // Pausing cancels and resets the rotation. A later start plays from the beginning; when nothing is
        // claimable, there is no animator and both calls do nothing.
        progressAnimator?.let {
            it.cancel()
            newComerProgress.rotation = 0F
        }
    }

    // Restarts the existing animator from its first frame. After updateNewComer leaves the
    // claimable state, the animator is null and this does nothing.
    fun resumeProgressAnimation() {
        progressAnimator?.start()
    }

    private fun startRotateAnimation() {
        // Rotates through 0, -10, 0, 10, 0 degrees and repeats forever. The set's 1500 ms duration
        // applies to this child.
        val rotateAnimator = ObjectAnimator.ofFloat(newComerProgress, "rotation", 0F, -10F, 0F, 10F, 0F).apply {
            repeatCount = ValueAnimator.INFINITE
        }
        progressAnimator = AnimatorSet().apply {
            playTogether(rotateAnimator)
            duration = 1500L
            start()
        }
    }

    // Compares the scroll offset with dp heights summed from the visible sections. The base is 59
    // with the newcomer section or 8 without it, plus 75 each for read-app and new-book; audio and
    // browse add nothing. Example: newcomer and read-app visible gives 134, then 234 dp for the
    // first book and 344 dp for the second. It returns whether the last visible continue item has
    // been passed, or true when there is none.
    fun checkExposure(offsetY: Int): Boolean {
        var visibleHeight: Int
        var topShowed = false
        var bottomShowed = false
        // Sections above the continue area are reported as soon as they are visible, whatever the
        // offset.
        if (newComerContainer.visibility == View.VISIBLE) {
            if (!newComerShown) {
                EventReporter.reportPath("new_comer_gift_reward_show", trackParams.toMutableMap())
            }
            newComerShown = true
            visibleHeight = 59
        } else {
            visibleHeight = 8
        }
        if (readAppContainer.visibility == View.VISIBLE) {
            if (!readAppShown) { //只上报一次
                EventReporter.reportPath("reward_readict_read_task_show", ReadAppDelegate.buildEventParams())
            }
            readAppShown = true
            visibleHeight += 75
        }
        if (newContainer.visibility == View.VISIBLE) {
            if (!newTaskShown) { //只上报一次
                EventReporter.reportValue("rewards_daily_good_book_show", "num", newTaskLimit)
            }
            newTaskShown = true
            visibleHeight += 75
        }
        if (audioContainer.visibility == View.VISIBLE) {
            if (!audioShown) { //只上报一次
                EventReporter.reportValue("reward_listen_task_show", "status", audioStatus)
            }
            audioShown = true
        }
        if (ymlContainer.visibility == View.VISIBLE) {
            if (!ymlShown) { //只上报一次
                EventReporter.reportValue("reward_browse_task_show", "status", ymlStatus)
            }
            ymlShown = true
        }
        // Threshold for the first continue-reading row, checked against the offset in pixels.
        visibleHeight += 100
        if (offsetY > visibleHeight.dpToPx()) {
            bottomShowed = true
        }
        // A further 110 dp marks the second book's row.
        visibleHeight += 110
        if (offsetY > visibleHeight.dpToPx()) {
            topShowed = true
        }
        // The first exposure of the continue section also reports the first book's show.
        if (bottomShowed && continueContainer.visibility == View.VISIBLE) {
            if (!continueTaskShown) { //只上报一次
                EventReporter.reportValue("rewards_continue_read_show", "num", continueTaskLimit)
                continueBook1.reportShow()
            }
            continueTaskShown = true
        }
        if (topShowed && continueBook2.visibility == View.VISIBLE) {
            if (!continueBook2Shown) { //只上报一次
                continueBook2.reportShow()
            }
            continueBook2Shown = true
        }
        return if (continueBook2.visibility == View.VISIBLE) {
            topShowed
        } else {
            if (continueContainer.visibility == View.VISIBLE) {
                bottomShowed
            } else {
                true
            }
        }
    }

    // Clears only the show flags, so the next checkExposure reports every visible section again.
    // Task data and limits are untouched.
    fun resetExposure(){
        newComerShown = false
        readAppShown = false
        newTaskShown = false
        continueTaskShown = false
        continueBook2Shown = false
        audioShown = false
        ymlShown = false
    }
}
