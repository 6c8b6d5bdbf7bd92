// Accessors for the views of layout frag_book_total_rank, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_book_total_rank

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.frag_book_total_rank_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_book_total_rank_recycler)
val Fragment.frag_book_total_rank_recycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.frag_book_total_rank_recycler)
val Dialog.frag_book_total_rank_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_book_total_rank_recycler)
val View.frag_book_total_rank_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_book_total_rank_recycler)
