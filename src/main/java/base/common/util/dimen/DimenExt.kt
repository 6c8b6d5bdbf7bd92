package base.common.util.dimen

import android.content.res.Resources
import android.util.TypedValue

/** This many dp in whole pixels (truncated) on the device's screen. */
fun Int.dpToPx(): Int = toFloat().dpToPx()

/** This many dp in whole pixels (truncated) on the device's screen. */
fun Float.dpToPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()
