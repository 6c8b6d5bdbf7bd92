// Accessors for the views of layout act_read_feedback, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_read_feedback

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * act_feedback_submit is only a View. Click listeners and enabled state are View methods, so they
 * need no cast.
 */
val Activity.act_feedback_submit: android.view.View get() = findViewById(R.id.act_feedback_submit)
val Fragment.act_feedback_submit: android.view.View get() = requireView().findViewById(R.id.act_feedback_submit)
val Dialog.act_feedback_submit: android.view.View get() = findViewById(R.id.act_feedback_submit)
val View.act_feedback_submit: android.view.View get() = findViewById(R.id.act_feedback_submit)
/**
 * Activity form: before setContentView, or under a layout without book_name, the non-null type
 * turns the missing view into a NullPointerException at the read.
 */
val Activity.book_name: android.widget.TextView get() = findViewById(R.id.book_name)
val Fragment.book_name: android.widget.TextView get() = requireView().findViewById(R.id.book_name)
val Dialog.book_name: android.widget.TextView get() = findViewById(R.id.book_name)
val View.book_name: android.widget.TextView get() = findViewById(R.id.book_name)
val Activity.chapter_name: android.widget.TextView get() = findViewById(R.id.chapter_name)
val Fragment.chapter_name: android.widget.TextView get() = requireView().findViewById(R.id.chapter_name)
val Dialog.chapter_name: android.widget.TextView get() = findViewById(R.id.chapter_name)
val View.chapter_name: android.widget.TextView get() = findViewById(R.id.chapter_name)
/**
 * edit_text_content and edit_text_phone are declared TextView, so any TextView subclass in the
 * layout passes the cast. Methods of that subclass need an explicit cast.
 */
val Activity.edit_text_content: android.widget.TextView get() = findViewById(R.id.edit_text_content)
val Fragment.edit_text_content: android.widget.TextView get() = requireView().findViewById(R.id.edit_text_content)
val Dialog.edit_text_content: android.widget.TextView get() = findViewById(R.id.edit_text_content)
val View.edit_text_content: android.widget.TextView get() = findViewById(R.id.edit_text_content)
val Activity.edit_text_phone: android.widget.TextView get() = findViewById(R.id.edit_text_phone)
val Fragment.edit_text_phone: android.widget.TextView get() = requireView().findViewById(R.id.edit_text_phone)
val Dialog.edit_text_phone: android.widget.TextView get() = findViewById(R.id.edit_text_phone)
val View.edit_text_phone: android.widget.TextView get() = findViewById(R.id.edit_text_phone)
/**
 * The view with id flexbox has to be a FrameLayout or one of its subclasses for this read to
 * succeed.
 */
val Activity.flexbox: android.widget.FrameLayout get() = findViewById(R.id.flexbox)
/**
 * A callback that runs after onDestroyView fails inside requireView() here instead of touching a
 * view that is no longer shown.
 */
val Fragment.flexbox: android.widget.FrameLayout get() = requireView().findViewById(R.id.flexbox)
val Dialog.flexbox: android.widget.FrameLayout get() = findViewById(R.id.flexbox)
val View.flexbox: android.widget.FrameLayout get() = findViewById(R.id.flexbox)
/**
 * titleBar and the titlebarWhite used by other layouts are separate ids. Neither accessor finds
 * the other's view, even though both are TitleBar.
 */
val Activity.titleBar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titleBar)
val Fragment.titleBar: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.titleBar)
val Dialog.titleBar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titleBar)
val View.titleBar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titleBar)
