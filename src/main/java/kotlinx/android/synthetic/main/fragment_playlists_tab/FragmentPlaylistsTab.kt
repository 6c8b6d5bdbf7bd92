// Accessors for the views of layout fragment_playlists_tab, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.fragment_playlists_tab

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.shorts_playlists_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_playlists_recyclerview)
val Fragment.shorts_playlists_recyclerview: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.shorts_playlists_recyclerview)
val Dialog.shorts_playlists_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_playlists_recyclerview)
val View.shorts_playlists_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_playlists_recyclerview)
