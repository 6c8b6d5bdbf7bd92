// Accessors for the views of layout view_read_bottom_stack_up, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_read_bottom_stack_up.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.tv_countdown: android.widget.TextView get() = findViewById(R.id.tv_countdown)
val View.tv_price: android.widget.TextView get() = findViewById(R.id.tv_price)
val View.tv_rewards: android.widget.TextView get() = findViewById(R.id.tv_rewards)
