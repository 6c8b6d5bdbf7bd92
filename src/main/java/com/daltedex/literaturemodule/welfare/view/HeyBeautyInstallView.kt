/*
 * Shows the install task's coin reward and whether it is done, switching the action between a done
 * style with no click handler and a clickable install style, and then reports a show event. The
 * merge-game check picks both the action drawables and the event name. Child views come from
 * findCachedView's map, which is built on first use.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity

class HeyBeautyInstallView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_hey_beauty_install, this)
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun bind(info: WelfareHeyBeautyEntity, listener: OnClickListener) {
        val installReward = findCachedView(R.id.installReward) as DDinProSemiBoldTextView
        installReward.text ="+${info.installCoins}"
        // Only the exact string "mg" selects the merge-game drawables and event name. Any other or
        // null gameName uses the HeyBeauty ones.
        val isMergeGame = info.gameName == "mg"
        // Only an installStatus of 300 takes the done branch, and any other value takes the
        // install branch. The branch yields 1 or 0, which is reported as the event's status.
        val installed = if (info.installStatus == 300) {
            (findCachedView(R.id.installNow) as ManropeBoldTextView).visibility = View.GONE
            (findCachedView(R.id.installDone) as ManropeBoldTextView).visibility = View.VISIBLE
            if (isMergeGame) (findCachedView(R.id.installAction) as FrameLayout).setBackgroundResource(R.drawable.shape_merge_game_action_done)
            else (findCachedView(R.id.installAction) as FrameLayout).setBackgroundResource(R.drawable.shape_hey_beauty_action_done)
            (findCachedView(R.id.installAction) as FrameLayout).setOnClickListener(null)
            1
        } else {
            (findCachedView(R.id.installNow) as ManropeBoldTextView).visibility = View.VISIBLE
            (findCachedView(R.id.installDone) as ManropeBoldTextView).visibility = View.GONE
            if (isMergeGame) (findCachedView(R.id.installAction) as FrameLayout).setBackgroundResource(R.drawable.shape_merge_game_action)
            else (findCachedView(R.id.installAction) as FrameLayout).setBackgroundResource(R.drawable.shape_hey_beauty_action)
            (findCachedView(R.id.installAction) as FrameLayout).setOnClickListener(listener)
            0
        }
        // The event name depends on isMergeGame, and its status value is the 1 or 0 computed
        // above.
        if (isMergeGame)
            EventReporter.reportValue("rewards_game_merge_task2_show", "status", installed)
        else EventReporter.reportValue("rewards_game_hb_task2_show", "status", installed)
    }

    /**
     * Same lookup cache as in HeyBeautyDailyView: ids that were not found are searched again on
     * each call, and a null result makes the callers' non-null casts throw.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        return viewCache!!.getOrPut(id) { findViewById(id) }
    }
}
