package ads.reader.core.config

import android.content.res.Resources

/** Sizes of the views that the reader puts into its pages. */
object AdConfig {
    /** Height of the chapter-unlock (recharge) block at the foot of a locked page: 260 dp. */
    private const val RECHARGE_VIEW_HEIGHT_DP = 260

    @JvmStatic
    fun getRechargeViewHeight(): Int =
            (RECHARGE_VIEW_HEIGHT_DP * Resources.getSystem().displayMetrics.density).toInt()
}
