// Accessors for the views of layout view_virtual_serial, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_virtual_serial.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.clAction: android.view.View get() = findViewById(R.id.clAction)
val View.clContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.clContainer)
val View.ivIcon: android.widget.ImageView get() = findViewById(R.id.ivIcon)
val View.svContainer: android.view.View get() = findViewById(R.id.svContainer)
val View.tvActionSubTitle: android.widget.TextView get() = findViewById(R.id.tvActionSubTitle)
val View.tvActionTitle: android.widget.TextView get() = findViewById(R.id.tvActionTitle)
val View.tvTimer: android.widget.TextView get() = findViewById(R.id.tvTimer)
val View.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val View.vArrowE: android.view.View get() = findViewById(R.id.vArrowE)
val View.vArrowS: android.view.View get() = findViewById(R.id.vArrowS)
val View.vCRGift: com.daltedex.literaturemodule.welfare.view.ContinueReadGiftView get() = findViewById(R.id.vCRGift)
val View.vLineE: android.view.View get() = findViewById(R.id.vLineE)
val View.vLineS: android.view.View get() = findViewById(R.id.vLineS)
