/*
 * Shows a challenge counter and three avatars from an inflated layout. bind stores the current and
 * target counts and shows the current one; getCountdownAnimator then moves the text from one count
 * to the other, and showTargetCount jumps straight to the target. Until bind is called, the target
 * is 100 and the current count is 0.
 */
package com.daltedex.literaturemodule.welfare.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate

class ReadingChallengeAnchorView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private var currentCount = 0
    private var targetCount = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_reading_challenge_anchor, this)
        targetCount =  100
    }

    fun showTargetCount() {
        findViewById<DDinProBoldTextView>(R.id.tCount)?.text = "$targetCount"
    }

    fun bind(curCount: Int, targetCount: Int) {
        // The user's own avatar goes to the first slot through a callback. The next two slots take
        // up to two bitmaps from getAvatarBitmaps, and a missing bitmap leaves its slot unchanged.
        ReadingChallengeDelegate.instance.loadUserAvatar { bitmap ->
            findViewById<ReadingChallengeAvatarView>(R.id.iAvatar0).setAvatar(bitmap)
        }
        val avatars = ReadingChallengeDelegate.instance.getAvatarBitmaps(2)
        avatars.getOrNull(0)?.let {
            findViewById<ReadingChallengeAvatarView>(R.id.iAvatar1).setAvatar(it)
        }
        avatars.getOrNull(1)?.let {
            findViewById<ReadingChallengeAvatarView>(R.id.iAvatar2).setAvatar(it)
        }
        currentCount = curCount
        this.targetCount = targetCount
        findViewById<DDinProBoldTextView>(R.id.tCount).text = "$curCount"
    }

    /**
     * Reads the counts stored by bind, so call bind first; for example, bind(30, 100) animates 30
     * up to 100. The caller must start the animator and choose its duration.
     */
    fun getCountdownAnimator(): Animator {
        return ValueAnimator.ofInt(currentCount, targetCount).apply {
            addUpdateListener {
                findViewById<DDinProBoldTextView>(R.id.tCount)?.text = "${it.animatedValue}"
            }
        }
    }
}
