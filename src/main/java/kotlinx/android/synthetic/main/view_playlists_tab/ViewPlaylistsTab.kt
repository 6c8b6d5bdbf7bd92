// Accessors for the views of layout view_playlists_tab, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_playlists_tab

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.tab_title: android.widget.TextView get() = findViewById(R.id.tab_title)
val Fragment.tab_title: android.widget.TextView get() = requireView().findViewById(R.id.tab_title)
val Dialog.tab_title: android.widget.TextView get() = findViewById(R.id.tab_title)
val View.tab_title: android.widget.TextView get() = findViewById(R.id.tab_title)
