package reader.page.core.util

import androidx.core.content.ContextCompat
import com.daltedex.library.app.AppMaster

/** The colour value of this colour resource id. */
fun Int.resolveColor(): Int = ContextCompat.getColor(AppMaster.getInstance().mainAppContext, this)
