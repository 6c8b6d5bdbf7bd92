// Accessors for the views of layout view_gender_choose, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_gender_choose.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.genderFemale: android.view.View get() = findViewById(R.id.genderFemale)
val View.genderMale: android.view.View get() = findViewById(R.id.genderMale)
val View.genderNon: android.view.View get() = findViewById(R.id.genderNon)
val View.chooseFemale: android.widget.ImageView get() = findViewById(R.id.chooseFemale)
val View.chooseMale: android.widget.ImageView get() = findViewById(R.id.chooseMale)
val View.chooseNon: android.widget.ImageView get() = findViewById(R.id.chooseNon)
