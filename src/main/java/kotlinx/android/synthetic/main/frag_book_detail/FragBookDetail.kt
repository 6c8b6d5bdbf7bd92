// Accessors for the views of layout frag_book_detail, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_book_detail

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * bookOpt is typed as View, as are bookShelf, bookShelfAdd, bookShelfAdded, ivBookAudio and
 * unlockTicket, so each of them needs an explicit cast before class-specific methods are called.
 */
val Activity.bookOpt: android.view.View get() = findViewById(R.id.bookOpt)
val Fragment.bookOpt: android.view.View get() = requireView().findViewById(R.id.bookOpt)
val Dialog.bookOpt: android.view.View get() = findViewById(R.id.bookOpt)
val View.bookOpt: android.view.View get() = findViewById(R.id.bookOpt)
/**
 * bookOptRead and bookRead look up separate ids, each resolving to its own view, so writing to one
 * does not change the other.
 */
val Activity.bookOptRead: android.widget.TextView get() = findViewById(R.id.bookOptRead)
val Fragment.bookOptRead: android.widget.TextView get() = requireView().findViewById(R.id.bookOptRead)
val Dialog.bookOptRead: android.widget.TextView get() = findViewById(R.id.bookOptRead)
val View.bookOptRead: android.widget.TextView get() = findViewById(R.id.bookOptRead)
val Activity.bookOptShelf: android.widget.TextView get() = findViewById(R.id.bookOptShelf)
val Fragment.bookOptShelf: android.widget.TextView get() = requireView().findViewById(R.id.bookOptShelf)
val Dialog.bookOptShelf: android.widget.TextView get() = findViewById(R.id.bookOptShelf)
val View.bookOptShelf: android.widget.TextView get() = findViewById(R.id.bookOptShelf)
/**
 * Each getter walks the receiver's tree on every read, so code that updates several of these views
 * together can fetch each one once.
 */
val Activity.bookRead: android.widget.TextView get() = findViewById(R.id.bookRead)
val Fragment.bookRead: android.widget.TextView get() = requireView().findViewById(R.id.bookRead)
val Dialog.bookRead: android.widget.TextView get() = findViewById(R.id.bookRead)
val View.bookRead: android.widget.TextView get() = findViewById(R.id.bookRead)
val Activity.bookShelf: android.view.View get() = findViewById(R.id.bookShelf)
val Fragment.bookShelf: android.view.View get() = requireView().findViewById(R.id.bookShelf)
val Dialog.bookShelf: android.view.View get() = findViewById(R.id.bookShelf)
val View.bookShelf: android.view.View get() = findViewById(R.id.bookShelf)
/**
 * bookShelfAdd and bookShelfAdded are distinct ids with independent lookups, so changing one
 * view's visibility leaves the other as it is.
 */
val Activity.bookShelfAdd: android.view.View get() = findViewById(R.id.bookShelfAdd)
val Fragment.bookShelfAdd: android.view.View get() = requireView().findViewById(R.id.bookShelfAdd)
val Dialog.bookShelfAdd: android.view.View get() = findViewById(R.id.bookShelfAdd)
val View.bookShelfAdd: android.view.View get() = findViewById(R.id.bookShelfAdd)
val Activity.bookShelfAdded: android.view.View get() = findViewById(R.id.bookShelfAdded)
val Fragment.bookShelfAdded: android.view.View get() = requireView().findViewById(R.id.bookShelfAdded)
val Dialog.bookShelfAdded: android.view.View get() = findViewById(R.id.bookShelfAdded)
val View.bookShelfAdded: android.view.View get() = findViewById(R.id.bookShelfAdded)
/**
 * Through a Fragment, the lookup goes through requireView(), which throws IllegalStateException
 * when the fragment has no view, such as after onDestroyView.
 */
val Activity.ivBookAudio: android.view.View get() = findViewById(R.id.ivBookAudio)
val Fragment.ivBookAudio: android.view.View get() = requireView().findViewById(R.id.ivBookAudio)
val Dialog.ivBookAudio: android.view.View get() = findViewById(R.id.ivBookAudio)
val View.ivBookAudio: android.view.View get() = findViewById(R.id.ivBookAudio)
/**
 * recycler is cast to RecyclerView; if no view has this id, findViewById yields null and the
 * non-null type makes the read throw.
 */
val Activity.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
val Fragment.recycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recycler)
val Dialog.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
val View.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
/**
 * tvBookRead is a third id alongside bookRead and bookOptRead, each with its own view; the names
 * differ only by prefix, so picking the wrong one updates a different view.
 */
val Activity.tvBookRead: android.widget.TextView get() = findViewById(R.id.tvBookRead)
val Fragment.tvBookRead: android.widget.TextView get() = requireView().findViewById(R.id.tvBookRead)
val Dialog.tvBookRead: android.widget.TextView get() = findViewById(R.id.tvBookRead)
val View.tvBookRead: android.widget.TextView get() = findViewById(R.id.tvBookRead)
/**
 * The id is resolved from the shared R.id table, so unlockTicket finds the first view with this id
 * anywhere under the receiver, including views from other included layouts.
 */
val Activity.unlockTicket: android.view.View get() = findViewById(R.id.unlockTicket)
val Fragment.unlockTicket: android.view.View get() = requireView().findViewById(R.id.unlockTicket)
val Dialog.unlockTicket: android.view.View get() = findViewById(R.id.unlockTicket)
val View.unlockTicket: android.view.View get() = findViewById(R.id.unlockTicket)
