/*
 * A confirmation dialog shown before personalized recommendations are switched off, together with
 * the stored on/off flag for that setting. The companion show opens the dialog only while the flag
 * is on and passes it the caller's callback. Sure reports true, while close or cancel reports
 * false. Each button logs an analytics event before dismissing. The dialog never writes the flag
 * itself; the caller decides what to do with the answer.
 */
package com.daltedex.literaturemodule.user.mine.settings

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment

/**
 *  Describe  : 关闭定制化推荐提示框
 */
class DisableCustomRecDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set only through show. When it is null, the buttons still log and dismiss but report nothing
     * back.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_disable_custom_rec
    }

    override fun setupWindow() {
        dialog?.window?.run {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A full-screen transparent window dimmed to 0.7 lets the layout draw its own card
            // over a darkened screen.
            attributes.dimAmount = 0.7f
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivClose, R.id.tvCancel -> {
                EventReporter.reportValue("setting_recommend_switch_pop_action", "action", "cancel")
                resultCallback?.invoke(false)
                dismissAllowingStateLoss()
            }
            R.id.tvSure -> {
                EventReporter.reportValue("setting_recommend_switch_pop_action", "action", "sure")
                resultCallback?.invoke(true)
                dismissAllowingStateLoss()
            }
            else -> dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps can dismiss the dialog without calling the callback, so
        // the flag stays unchanged.
        isCancelable = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventReporter.reportValue("setting_recommend_switch_pop_show", "show", 1)
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvCancel).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvSure).setOnClickListener(this)
    }

    companion object {

        /**
         * Read from PreferenceStore once, when the companion is first initialized, defaulting to
         * true. The setter writes the store before updating the cached field, so later reads come
         * from memory and survive restarts.
         */
        var customRecOn =
            PreferenceStore.getBoolean("IS_JOYLIT_CUSTOM_REC_ON", true)
            set(value) {
                PreferenceStore.putBoolean("IS_JOYLIT_CUSTOM_REC_ON", value)
                field = value
            }

        fun show(fm: FragmentManager, callback: (Boolean) -> Unit) {
            // When recommendations are already off, nothing is shown and the callback is never
            // invoked.
            if (!customRecOn) return

            val dialog = DisableCustomRecDialog()
            dialog.resultCallback = callback
            dialog.show(fm, "DisableCustomRecDialog")
        }
    }
}
