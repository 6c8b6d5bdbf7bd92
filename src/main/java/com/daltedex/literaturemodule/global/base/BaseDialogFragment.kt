/*
 * Base class for full-screen dialog fragments that cannot be cancelled. onCreate applies a
 * fullscreen style, onCreateDialog builds a CustomDialog, and onCreateView inflates getLayoutId()
 * when a subclass overrides it. onActivityCreated then runs setupWindow, which dims the background
 * and hides the system bars. showLoading and dismissLoading put a looping Lottie loading animation
 * on the host activity's decor view and take it off again, and loadingShowing lets only one be
 * added at a time. On destroy, a registered DismissCallback receives dismissResult and is then
 * cleared; show and onDismiss catch exceptions instead of letting them propagate.
 */
package com.daltedex.literaturemodule.global.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.daltedex.library.base.CustomDialog
import com.daltedex.literaturemodule.R

open class BaseDialogFragment : DialogFragment() {

    /**
     * Loading overlay attached to the activity's decor view; null when none has been created or
     * after dismissLoading.
     */
    private var loadingView: LottieAnimationView? = null
    private var loadingShowing = false
    private var dismissCallback: DismissCallback? = null
    /**
     * Value sent to dismissCallback in onDestroy; it stays true unless a subclass changes it
     * through setDismissResult.
     */
    private var dismissResult = true

    /**
     * Shadows Fragment's context. It is set on attach and, if still null, from the view in
     * onViewCreated.
     */
    private var context: Context? = null

    interface DismissCallback {
        /**
         * The default empty body lets implementers leave it out.
         */
        fun onDismissResult(dismissResult: Boolean) {
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.context = activity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    /**
     * Runs from onActivityCreated; the null-safe calls make it do nothing when there is no dialog
     * or window.
     */
    open fun setupWindow() {
        dialog?.window?.apply {
            setDimAmount(0.8F)
            applyWindowStyle(this)
        }
    }

    /**
     * Stretches the window to fill the screen with no decor padding and hides the status and
     * navigation bars in sticky immersive mode. The listener puts the same flags back whenever the
     * system changes them.
     */
    open fun applyWindowStyle(window: Window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.decorView.setPadding(0, 0, 0, 0)
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = option
        decorView.setOnSystemUiVisibilityChangeListener(UiVisibilityListener(decorView))

    }

    fun setDismissCallback(action: DismissCallback) {
        this.dismissCallback = action
    }

    protected fun setDismissResult(dismissResult: Boolean) {
        this.dismissResult = dismissResult
    }

    /**
     * Does nothing when there is no activity or overlay, or when the activity is finishing.
     * Otherwise it stops the animation, detaches the view and resets the guard so showLoading can
     * add a new one.
     */
    fun dismissLoading() {
        if (activity == null || loadingView == null) {
            return
        }
        activity?.let {
            if (it.isFinishing) {
                return
            }
            loadingView?.cancelAnimation()
            // Casts the decor view to FrameLayout, the same cast showLoading uses when adding the
            // overlay.
            val decorView = it.window.decorView as FrameLayout
            decorView.removeView(loadingView)
            loadingShowing = false
            loadingView = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the dialog not cancelable, back presses and outside touches do not close it; only
        // code can dismiss it.
        isCancelable = false
        setStyle(STYLE_NORMAL, R.style.dialog_fullscreen_no_anim)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return CustomDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // -1 means no layout, and returning null leaves the fragment with no view of its own.
        if (getLayoutId() == -1) {
            return null
        }
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingView?.cancelAnimation()
        loadingView = null

        // The callback fires on destroy, not on dismiss. It is cleared afterwards so the fragment
        // no longer holds it.
        dismissCallback?.onDismissResult(dismissResult)
        dismissCallback = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Any exception from super.onDismiss is printed, and the fragment is then dismissed again
        // with state loss allowed.
        try {
            super.onDismiss(dialog)
        } catch (exception: Exception) {
            dismissAllowingStateLoss()
            exception.printStackTrace()
        }
    }

    open fun getLayoutId(): Int {
        return -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where neither onAttach overload set the field.
        if (this.context == null) {
            this.context = view.context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The commit allows state loss, so showing after state is saved does not throw. Any other
     * exception is only printed, so callers get no sign that show failed.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun showLoading() {
        if (activity == null) {
            return
        }
        // Stops a second overlay from stacking; only dismissLoading resets this flag.
        if (loadingShowing) {
            return
        }
        loadingView = LottieAnimationView(requireActivity())
        loadingView?.let { view ->
            view.loop(true)
            // Loads the composition synchronously on the calling thread. If loading fails, value
            // is null and the view is still added with no composition.
            val lottieTask = LottieCompositionFactory.fromAssetSync(view.context, "lottie_loading/data.json")

            lottieTask.value?.let {
                view.setComposition(it)
            }
            val size = view.resources.getDimension(com.daltedex.library.R.dimen.lottie_loading_size).toInt()
            // A square of the library's lottie_loading_size, centred in the activity's decor view
            // rather than in the dialog's own window.
            val params = FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)

            requireActivity().window.decorView.let {
                it as FrameLayout
                it.addView(view, params)
            }

            view.playAnimation()
            loadingShowing = true
        }
    }

}
