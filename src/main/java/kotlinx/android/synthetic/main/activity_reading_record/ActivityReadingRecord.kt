// Accessors for the views of layout activity_reading_record, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_reading_record

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.reading_record_container: android.view.View get() = findViewById(R.id.reading_record_container)
val Fragment.reading_record_container: android.view.View get() = requireView().findViewById(R.id.reading_record_container)
val Dialog.reading_record_container: android.view.View get() = findViewById(R.id.reading_record_container)
val View.reading_record_container: android.view.View get() = findViewById(R.id.reading_record_container)
val Activity.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
val Fragment.title_bar: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.title_bar)
val Dialog.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
val View.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
