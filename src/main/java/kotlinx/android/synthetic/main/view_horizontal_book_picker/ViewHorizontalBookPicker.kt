// Accessors for the views of layout view_horizontal_book_picker, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_horizontal_book_picker

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.book_banner: com.stx.xhb.androidx.XBanner get() = findViewById(R.id.book_banner)
val Fragment.book_banner: com.stx.xhb.androidx.XBanner get() = requireView().findViewById(R.id.book_banner)
val Dialog.book_banner: com.stx.xhb.androidx.XBanner get() = findViewById(R.id.book_banner)
val View.book_banner: com.stx.xhb.androidx.XBanner get() = findViewById(R.id.book_banner)
val Activity.book_cover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.book_cover)
val Fragment.book_cover: com.daltedex.literaturemodule.view.BookCoverView get() = requireView().findViewById(R.id.book_cover)
val Dialog.book_cover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.book_cover)
val View.book_cover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.book_cover)
