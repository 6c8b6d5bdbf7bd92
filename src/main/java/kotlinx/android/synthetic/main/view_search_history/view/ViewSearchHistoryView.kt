// Accessors for the views of layout view_search_history, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_search_history.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.historyClear: android.view.View get() = findViewById(R.id.historyClear)
val View.historyFlows: com.daltedex.literaturemodule.view.flowlayout.MaxLineTagFlowLayout get() = findViewById(R.id.historyFlows)
val View.historyLine: android.view.View get() = findViewById(R.id.historyLine)
