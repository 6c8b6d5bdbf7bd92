// Accessors for the views of layout view_age_choose, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_age_choose.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.age18: android.widget.TextView get() = findViewById(R.id.age18)
val View.age24: android.widget.TextView get() = findViewById(R.id.age24)
val View.age34: android.widget.TextView get() = findViewById(R.id.age34)
val View.age44: android.widget.TextView get() = findViewById(R.id.age44)
val View.age54: android.widget.TextView get() = findViewById(R.id.age54)
val View.age64: android.widget.TextView get() = findViewById(R.id.age64)
val View.age65: android.widget.TextView get() = findViewById(R.id.age65)
