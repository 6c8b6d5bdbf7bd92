/*
 * Shows a five-star rating dialog and routes the user by the score. onViewCreated builds the
 * stars, flags the dialog as shown in AppStateCache, counts the show and reports it. A star tap
 * fills the stars up to it, then after a short delay either shows a suggestion box (below
 * levelLimit) or goes to the store path. Submit opens the store only on the store path; otherwise
 * it shows a toast. Dismissing after any star tap marks the user as rated, and the companion gates
 * whether the dialog may be shown at all.
 */
package com.daltedex.literaturemodule.user.rate

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UserRateDialog: BaseDialogFragment(), View.OnClickListener {
    /**
     * Stays 0 until a star is tapped; it is 1-based, checked in onDismiss and sent with click
     * events.
     */
    private var starCount = 0
    /**
     * Delay in milliseconds before the layout changes to match the chosen score.
     */
    private val duration = 50L
    /**
     * Blocks new star taps until the delayed update has run, so two taps can't interleave their
     * changes.
     */
    private var starClickable = true
    /**
     * Used only for the counter text, for example "3/200".
     */
    private var maxLength = 200
    /**
     * Set by newInstance and sent with the show and click events.
     */
    private var source = ""
    private val starListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (starClickable) {
                starClickable = false
                // Tags are 0–4 from onViewCreated; tapping the third star (tag 2) gives starCount
                // 3.
                val index: Int = (view as ImageView).tag as Int
                starCount = index + 1
                // Runs before the delayed switch, so status and feedback describe the layout as it
                // was before this tap.
                trackClick("star")
                val starLayout = this@UserRateDialog.view?.findViewById<LinearLayout>(R.id.view_star)
                // Stars up to and including the tapped index are highlighted, the rest plain: tag
                // 2 lights stars 0, 1 and 2.
                starLayout?.childCount?.run {
                    (0 until this).forEach { idx ->
                        val star = this@UserRateDialog.view?.findViewById<LinearLayout>(R.id.view_star)?.getChildAt(idx) as ImageView?
                        if (idx <= index) {
                            star?.setImageResource(R.drawable.ic_rate_star_h)
                        } else {
                            star?.setImageResource(R.drawable.ic_rate_star)
                        }
                    }
                }
                // Runs on the activity's scope, so view lookups stay null-safe in case the
                // dialog's view is gone by then.
                activity?.lifecycleScope?.launch(Dispatchers.Main) {
                    delay(duration)
                    this@UserRateDialog.view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.visibility = View.VISIBLE
                    // With the default levelLimit of 5, one to four stars show the suggestion form
                    // and five stars take the store path. In the form case, submit's enabled state
                    // comes from updateSubmitState through the layout listener.
                    if (starCount < RateManager.levelLimit) {
                        this@UserRateDialog.view?.findViewById<ConstraintLayout>(R.id.cl_suggestion)?.visibility = View.VISIBLE
                        this@UserRateDialog.view?.findViewById<ManropeBoldTextView>(R.id.tv_title)?.text = getString(R.string.joy_rate_007)
                        this@UserRateDialog.view?.findViewById<ManropeRegularTextView>(R.id.tv_sub_title)?.text = getString(R.string.joy_rate_002)
                    } else {
                        // The suggestion box is going away, so any keyboard open for it is closed.
                        hideKeyboard()
                        this@UserRateDialog.view?.findViewById<ConstraintLayout>(R.id.cl_suggestion)?.visibility = View.GONE
                        val submit = this@UserRateDialog.view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)
                        // The store path needs no text, so submit is enabled directly here.
                        submit?.isEnabled = true
                        submit?.alpha = 1f
                        this@UserRateDialog.view?.findViewById<ManropeBoldTextView>(R.id.tv_title)?.text = getString(R.string.joy_rate_005)
                        this@UserRateDialog.view?.findViewById<ManropeRegularTextView>(R.id.tv_sub_title)?.text = getString(R.string.joy_rate_006)
                    }
                    starClickable = true
                }
            }
        }
    }

    companion object {
        /** The queue's check for [location] (same as [canShowForType]). */
        fun canShow(location: Int): Boolean = canShowForType(location)

        fun newInstance(source: String): BaseDialogFragment {
            val dialog = UserRateDialog()
            dialog.source = source
            return dialog
        }

        /**
         * Returns false if AppStateCache flags the dialog as shown or RateManager.shouldShow
         * fails. After that, showType 64 uses the read-time check and any other value uses the
         * reward sign-in check.
         */
        fun canShowForType(showType: Int): Boolean {
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isUserRateDialogShow()) {
                return false
            }
            if (!RateManager.shouldShow()) {
                return false
            }
            return when (showType) {
                64 -> RateManager.isReadTimeReached
                else -> RateManager.isRewardSignedIn
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Closing without tapping a star leaves rated false, so later checks may allow the dialog
        // again; any tap followed by close counts as rated.
        if (starCount > 0) {
            RateManager.rated = true
        }
        super.onDismiss(dialog)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_gp_rate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (0 until 5).forEach {
            val starView = ImageView(context)
            val lp = LinearLayout.LayoutParams(DimenUtils.dpToPx(44), DimenUtils.dpToPx(44))
            starView.tag = it
            starView.setOnClickListener(starListener)
            starView.setImageResource(R.drawable.ic_rate_star)
            starView.layoutParams = lp
            view.findViewById<LinearLayout>(R.id.view_star)?.addView(starView)
        }
        view.findViewById<EditText>(R.id.et_suggestion)?.apply {
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Runs after every edit, so the counter and submit state follow the text.
                    updateSubmitState()
                }
            })
        }
        // Runs on every layout pass but updates only when submit is visible and the score is low.
        // This keeps an empty text box from disabling the submit button that the store path
        // enabled.
        view.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val submit = this@UserRateDialog.view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)
                if (submit != null && submit.visibility == View.VISIBLE && starCount < RateManager.levelLimit) {
                    updateSubmitState()
                }
            }
        })
        view.findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener(this)
        view.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.setOnClickListener(this)
        // The show is flagged and counted as soon as the view is built, so a dialog closed at once
        // still uses up a show.
        AppStateCache.setUserRateDialogShow(true)
        RateManager.popTime += 1
        EventReporter.reportValue("guide_review_show", "source", source)
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // The immersive flags are set again whenever system UI visibility changes, so the
            // navigation bar stays hidden.
            decorView.setOnSystemUiVisibilityChangeListener {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.7f
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onClick(view: View?) {
        // Taps that DoubleClickChecker rejects for the 1000 interval are dropped.
        if (DoubleClickChecker.isDoubleClick(1000, view)) {
            return
        }
        when (view?.id) {
            R.id.iv_close -> {
                trackClick("close")
                dismissAllowingStateLoss()
            }
            R.id.tv_submit -> {
                // Reported before dismissal, so the event still captures the typed feedback.
                trackClick("submit")
                context?.apply {
                    // While the suggestion form is visible, submit only shows a toast; when it is
                    // gone, submit opens the store. The dialog closes in both cases.
                    if (this@UserRateDialog.view?.findViewById<ConstraintLayout>(R.id.cl_suggestion)?.visibility != View.GONE) {
                        ToastUtils.showTextToast(this, getString(R.string.joy_rate_008))
                    } else {
                        RateManager.openStore(this)
                    }
                }
                dismissAllowingStateLoss()
            }
        }
    }

    private fun updateSubmitState() {
        view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.let {
            // Posted so it runs after the text or layout callback that triggered it.
            it.post {
                val length = view?.findViewById<EditText>(R.id.et_suggestion)?.length() ?: 0
                // Empty text disables submit at alpha 0.4; "abc" enables it and sets the counter
                // to "3/200".
                if (length > 0) {
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.isEnabled = true
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.alpha = 1f
                } else {
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.isEnabled = false
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.alpha = 0.4f
                }
                view?.findViewById<ManropeRegularTextView>(R.id.tv_length)?.text = "$length/$maxLength"
            }
        }
    }

    private fun hideKeyboard() {
        // Returns quietly if there is no focused view, window token or input manager.
        val focus = dialog?.currentFocus ?: return
        val token: IBinder = focus.windowToken ?: return
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requested before super builds the view, because a window feature must be requested
        // before its content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun trackClick(action: String) {
        // 1: submit button shown, 2: submit button not shown
        val status = if (view?.findViewById<ManropeSemiBoldTextView>(R.id.tv_submit)?.visibility == View.VISIBLE) {
            1
        } else {
            2
        }
        // Feedback text is sent only while the suggestion form is visible; otherwise it is empty.
        val feedback = if (view?.findViewById<ConstraintLayout>(R.id.cl_suggestion)?.visibility == View.VISIBLE) {
            view?.findViewById<EditText>(R.id.et_suggestion)?.text ?: ""
        } else {
            ""
        }
        EventReporter.reportPath(
            "guide_review_click", mapOf(
            "source" to source,
            "action" to action,
            "status" to status,
            "star" to starCount,
            "feedback" to feedback
        )
        )
    }
}
