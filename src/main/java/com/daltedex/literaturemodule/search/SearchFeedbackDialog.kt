/*
 * Shows a full-screen feedback dialog where the user names a missing book and may give an email
 * address. Submit becomes usable only when the trimmed title has at least two characters and the
 * email is either empty or matches Patterns.EMAIL_ADDRESS. Closing and submitting both report an
 * event carrying the search source and keyword. The keyboard observer is created in onCreate, gets
 * its listener in onResume, loses it in onPause and is released in onDestroyView. Because the
 * window does not resize for the keyboard, reported keyboard heights size a placeholder view
 * instead, which lifts the form above the keyboard.
 */
package com.daltedex.literaturemodule.search

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.keyboard.KeyboardHeightListener
import com.daltedex.literaturemodule.utils.keyboard.KeyboardPopup

class SearchFeedbackDialog : BaseDialogFragment(), KeyboardHeightListener {

    companion object {
        /**
         * Returns without showing anything if a dialog with this tag is already attached, so
         * repeated calls never stack dialogs. Source and keyword are set on the new instance
         * before show so they are ready when the view is built.
         */
        fun showFeedback(source: String, keyword: String, fm: FragmentManager) {
            val old = fm.findFragmentByTag("SearchFeedback")
            if (old != null) {
                return
            }

            SearchFeedbackDialog().apply {
                this.source = source
                this.content = keyword
                show(fm, "SearchFeedback")
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_search_feedback

    /**
     * Holds the last reported keyboard height in pixels. It lets onKeyboardHeightChanged ignore
     * repeated reports of the same height.
     */
    private var keyboardHeight = 0
    private var keyboardShown = true
    private var source = ""
    private var content = ""
    /**
     * Stays null if no activity is attached in onCreate, which is why every use goes through a
     * safe call.
     */
    private var keyboardObserver: KeyboardPopup? = null

    /**
     * Fills the screen with a transparent background dimmed to 0.7. SOFT_INPUT_ADJUST_NOTHING
     * stops the system from resizing or panning for the keyboard, leaving that to the placeholder
     * logic.
     */
    override fun setupWindow() {
        dialog?.window?.also { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window.setDimAmount(0.7f)
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
            window.setBackgroundDrawableResource(R.color.transparent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.DialogFragment_FullScreen)

        activity?.also { activity ->
            keyboardObserver = KeyboardPopup(activity).also { it.show() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        keyboardObserver?.release()
    }

    /**
     * Hides the keyboard and detaches the height listener while paused; onResume attaches it
     * again.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
        keyboardObserver?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        keyboardObserver?.setListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.et_book)?.apply {
            typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        }
        requireView().findViewById<EditText>(R.id.et_email)?.apply {
            typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        }

        // Reports the "close" action with the source and keyword. dismissAllowingStateLoss does
        // not throw if state has already been saved.
        requireView().findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            hideKeyboard()
            EventReporter.reportPath(
                "path_search_find_feedback_click", mapOf(
                    "source" to source,
                    "content" to content,
                    "action" to "close"
                )
            )
            dismissAllowingStateLoss()
        }

        // The reported book and mail are the raw field texts, not the trimmed values used to
        // enable the button. A toast confirms the submission before the dialog closes.
        requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            hideKeyboard()
            val book = requireView().findViewById<EditText>(R.id.et_book)?.text?.toString() ?: ""
            val mail = requireView().findViewById<EditText>(R.id.et_email)?.text?.toString() ?: ""

            EventReporter.reportPath(
                "path_search_find_feedback_click", mapOf(
                    "source" to source,
                    "content" to content,
                    "action" to "button",
                    "book" to book,
                    "mail" to mail
                )
            )
            CustomToastUtils.showToast(it.context, ResUtils.getString2(R.string.joy_search_022))
            dismissAllowingStateLoss()
        }

        // Runs once before the watchers are attached, so the counter and button start in the right
        // state. With both fields empty, the counter reads "0/300" and the button is disabled.
        updateSubmitState()

        // Every edit to either field re-evaluates the counter and the submit button.
        requireView().findViewById<EditText>(R.id.et_book)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateSubmitState()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
        }

        requireView().findViewById<EditText>(R.id.et_email)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateSubmitState()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
        }

        EventReporter.recordUsage(
            "help_find_book_show"
        )
    }

    /**
     * executePendingTransactions makes the show transaction run at once, so the dialog window
     * exists for the flag change and the immersive system UI flags that follow. These flags hide
     * the status and navigation bars and lay content out beneath them.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        dialog?.window?.also {
            it.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        super.show(manager, tag)
        manager.executePendingTransactions()
        dialog?.window?.also {
            it.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        dialog?.window?.also {
            if (it.decorView != null) {
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }

    /**
     * A repeated height returns early. For example, 0 hides the placeholder, while 840 makes it
     * visible at 840 pixels tall, pushing the form up by that much. requireView means this must
     * only run while the view exists.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        if (keyboardHeight == height) {
            return
        }

        keyboardHeight = height
        keyboardShown = height != 0
        requireView().findViewById<View>(R.id.view_placeholder).apply {
            layoutParams = layoutParams.apply {
                this.height = height
            }
        }

        requireView().findViewById<View>(R.id.view_placeholder).apply {
            visibility = if (!keyboardShown) View.GONE else View.VISIBLE
        }
    }

    /**
     * Uses the nullable view, so it does nothing once the view is gone. The book field's window
     * token identifies the dialog window whose keyboard is hidden.
     */
    private fun hideKeyboard() {
        view?.findViewById<EditText>(R.id.et_book)?.let { editText ->
            val imm = editText.context.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as? InputMethodManager
            imm?.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    private fun updateSubmitState() {
        val book = requireView().findViewById<EditText>(R.id.et_book)?.text?.toString()?.trim() ?: ""

        requireView().findViewById<ManropeRegularTextView>(R.id.tv_book_length)?.text =
            "${book.length}/300"

        val mail = requireView().findViewById<EditText>(R.id.et_email)?.text?.toString()?.trim() ?: ""

        val legalMail = mail.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(mail).matches()

        if (book.length < 2 || !legalMail) {
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.apply {
                alpha = 0.5f
            }
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.apply {
                isEnabled = false
            }
        } else {
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.apply {
                alpha = 1f
            }
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.apply {
                isEnabled = true
            }
        }
    }
}
