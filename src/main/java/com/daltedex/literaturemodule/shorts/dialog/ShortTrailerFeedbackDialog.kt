/*
 * Shows a full-screen feedback dialog for a short trailer, or for an audio trailer when fromAudio
 * is set, and reports the typed text as an analytics event with a toast on submit.
 * Launcher.showDialog creates the instance, sets fromAudio and source, and shows it under a fixed
 * tag; the overridden show then applies immersive full-screen flags. KeyboardPopup is created in
 * onCreate and feeds onKeyboardHeightChanged only between onResume and onPause, which sizes a
 * placeholder view to the keyboard height. updateCounter keeps the length label and the submit
 * button's state in step with the trimmed text.
 */
package com.daltedex.literaturemodule.shorts.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.utils.keyboard.KeyboardHeightListener
import com.daltedex.literaturemodule.utils.keyboard.KeyboardPopup

class ShortTrailerFeedbackDialog : BaseDialogFragment(), KeyboardHeightListener {
    /**
     * Created only if an activity is attached in onCreate; while it is null, keyboard height is
     * never tracked.
     */
    private var keyboardHelper: KeyboardPopup? = null
    /**
     * Last height applied to the placeholder; it starts at 0, so an initial report of 0 changes
     * nothing.
     */
    private var keyboardHeight = 0
    private var placeholderVisible = true
    private var fromAudio = false
    /**
     * Has no initializer here, so the init block must assign it before use.
     */
    private var source: String

    init {
        source = ""
    }

    companion object Launcher {
        fun showDialog(fm: FragmentManager, fromAudio: Boolean = false, source: String = "") {
            // Only one dialog per FragmentManager: if a fragment with this tag is already added,
            // the call does nothing.
            if (fm.findFragmentByTag("ShortTrailerFeedbackDialog") != null)
                return
            // Fields are set before show, so onViewCreated and the click handlers already see the
            // chosen variant.
            ShortTrailerFeedbackDialog().apply {
                this.fromAudio = fromAudio
                this.source = source
            }.show(fm, "ShortTrailerFeedbackDialog")
        }
    }

    private fun hideKeyboard() {
        // Does nothing once the view is gone or has no feedback field.
        view?.findViewById<EditText?>(R.id.et_feedback)?.let {
            (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun showKeyboardDelayed() {
        view?.findViewById<EditText?>(R.id.et_feedback)?.let {
            // Waits 300 ms after resume before taking focus and forcing the soft keyboard open.
            it.postDelayed({
                it.requestFocus()
                (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(it, InputMethodManager.SHOW_FORCED)
            }, 300)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_short_trailer_feedback
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            setBackgroundDrawable(ColorDrawable(0))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setDimAmount(0.6f)
            // The window is not resized for the keyboard, so the placeholder sized in
            // onKeyboardHeightChanged is what makes room for it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            setBackgroundDrawableResource(R.color.transparent)
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // Repeated reports of the same height are ignored. For example, 0 then 800 shows the
        // placeholder at height 800, and a later 0 hides it with GONE.
        if (keyboardHeight ==  height)
            return
        keyboardHeight = height
        placeholderVisible = height != 0

        requireView().findViewById<View>(R.id.view_placeholder).apply {
            layoutParams = layoutParams.apply {
                this.height = height
            }
        }
        requireView().findViewById<View>(R.id.view_placeholder).visibility = if (placeholderVisible.not()) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the dialog is built, which is why it is in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragment_FullScreen)
        activity?.let {
            keyboardHelper = KeyboardPopup(it)
            keyboardHelper?.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        keyboardHelper?.release()
    }

    /**
     * The listener is removed while paused, so keyboard events don't resize views of a dialog that
     * is not in front.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
        keyboardHelper?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        keyboardHelper?.setListener(this)
        showKeyboardDelayed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The audio variant swaps the top picture and the title; otherwise the layout defaults
        // stay.
        if (fromAudio) {
            view.findViewById<AppCompatImageView>(R.id.iv_top_pic).setImageResource(R.drawable.pic_audio_trailer)
            view.findViewById<ManropeBoldTextView>(R.id.tv_title).setText(R.string.joy_audio_004)
        }
        view.findViewById<EditText?>(R.id.et_feedback)?.typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        view.findViewById<AppCompatImageView?>(R.id.iv_close)?.setOnClickListener {
            hideKeyboard()
            // Only the audio variant reports a close event.
            if (fromAudio) {
                trackFeedback("close")
            }
            dismissAllowingStateLoss()
        }
        view.findViewById<ManropeBoldTextView?>(R.id.tv_btn)?.setOnClickListener {
            hideKeyboard()
            // Sent untrimmed, even though the counter and button state use the trimmed length.
            val feedback = view.findViewById<EditText?>(R.id.et_feedback)?.text?.toString() ?: ""
            // The audio variant reports through trackFeedback and a custom toast; the short
            // variant reports feedback under its own event with a styled toast.
            if (fromAudio) {
                trackFeedback("submit", feedback)
                CustomToastUtils.showToast(it.context, ResUtils.getString2(R.string.joy_audio_005))
            } else {
                EventReporter.reportValue("short_trailer_feedback_success", "content",  feedback)
                ToastUtils.showStyledToast(it.context, ResUtils.getString2(R.string.joy_shorts_041))
            }
            dismissAllowingStateLoss()
        }
        // Starts at "0/300" with the submit button disabled until text is entered.
        updateCounter(0)
        view.findViewById<EditText?>(R.id.et_feedback)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimmed length: "  hi " counts 2, and whitespace-only text keeps the button
                // disabled.
                updateCounter(s.toString().trim().length)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        // The window stays non-focusable while it is shown, then focus is restored and immersive
        // full-screen flags are applied. The add is committed at once, so the dialog exists by then.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show(fragmentManager, tag)
        fragmentManager.executePendingTransactions()
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog?.window?.decorView?.run {
            // Hides the status and navigation bars and lays content out behind them; with
            // immersive sticky, a swipe shows the bars only briefly.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        }
    }

    private fun updateCounter(count: Int) {
        // For example, count 5 gives "5/300" with the button fully opaque and enabled; 0 gives
        // alpha 0.5 and disabled.
        view?.findViewById<ManropeRegularTextView>(R.id.tv_length)?.text = "$count/300"
        if (count > 0) {
            view?.findViewById<ManropeBoldTextView?>(R.id.tv_btn)?.alpha = 1f
            view?.findViewById<ManropeBoldTextView?>(R.id.tv_btn)?.isEnabled = true
        } else {
            view?.findViewById<ManropeBoldTextView?>(R.id.tv_btn)?.alpha = 0.5f
            view?.findViewById<ManropeBoldTextView?>(R.id.tv_btn)?.isEnabled = false
        }
    }

    private fun trackFeedback(type: String, content: String? = null) {
        val map = mutableMapOf("source" to source, "action" to type)
        // Close events pass no content, so their map holds only source and action; submit always
        // passes a string, possibly empty.
        if (content != null) {
            map["content"] = content
        }
        EventReporter.reportPath("listen_recommend_feedback_pop_click", map)
    }
}
