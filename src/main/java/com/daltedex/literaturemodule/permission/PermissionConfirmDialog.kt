/*
 * Shows a first-step dialog explaining a permission. show creates it with a callback, a permission
 * list, a required flag and a source tag, then adds it to the activity's fragment manager. On view
 * creation it wires the two buttons, adapts the layout to the list size and records a show event.
 * Each button reports false or true to the callback, records a click event and dismisses. A true
 * answer only means the user tapped continue; this class requests no system permission itself.
 */
package com.daltedex.literaturemodule.permission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.PDialogFragment
import com.daltedex.library.stat.event.EventTracker
import com.daltedex.library.utils.DimenUtil
import com.daltedex.literaturemodule.R

class PermissionConfirmDialog : PDialogFragment() {

    private var listener: ((Boolean) -> Unit)? = null

    private var permissions: List<String>? = null

    private var required = false

    private var source: String? = null

    companion object {
        /**
         * The fields are set before show, so they are ready when onViewCreated builds the view and
         * logs the show event.
         */
        fun show(activity: FragmentActivity, permissions: List<String>?, required: Boolean = false, source: String? = null, listener: ((Boolean) -> Unit)?) {
            PermissionConfirmDialog().apply {
                this.listener = listener
                this.permissions = permissions
                this.required = required
                this.source = source
            }.show(activity.supportFragmentManager, "PermissionConfirmDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_permission_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.run {
            // The callback runs before logging and dismissal, so work it starts, such as opening
            // PermissionSecondConfirmDialog, begins while this dialog is still showing.
            findViewById<AppCompatButton>(R.id.tv_cancel_btn).setOnClickListener {
                listener?.invoke(false)
                logEvent("refuse")
                dismissAllowingStateLoss()
            }
            findViewById<AppCompatButton>(R.id.tv_red_task_package_btn).setOnClickListener {
                listener?.invoke(true)
                logEvent("continue")
                dismissAllowingStateLoss()
            }
            // 处理权限情景文案
            val permissionDesc = permissions?.size ?: 0
            // With a null or empty list there is nothing to describe, so the dialog dismisses
            // itself. The show event below is still recorded, without a type.
            if (permissionDesc != 0) {
                // Single-permission layout: the background is set to 200dp tall and the first row
                // is made INVISIBLE rather than GONE. It therefore keeps its place and still
                // anchors the second icon. Two or more permissions keep the inflated layout
                // unchanged.
                if (permissionDesc == 1) {
                    findViewById<ImageView>(R.id.cl_bg).run {
                        val params = layoutParams
                        params.height = DimenUtil.dp2px(200f)
                        layoutParams = params
                    }
                    findViewById<ImageView>(R.id.img_first_permission).run {
                        visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tv_first_title).run {
                        visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tv_first_content).run {
                        visibility = View.INVISIBLE
                    }
                    // Pins the second icon, sized 15x15dp, to the top and start of the hidden
                    // first icon so it takes over that spot. The line after this block gives it
                    // the file drawable.
                    ConstraintSet().run {
                        clear(R.id.img_second_permission)
                        constrainWidth(R.id.img_second_permission, DimenUtil.dp2px(15f))
                        constrainHeight(R.id.img_second_permission, DimenUtil.dp2px(15f))
                        connect(R.id.img_second_permission, ConstraintSet.TOP,
                                R.id.img_first_permission, ConstraintSet.TOP, 0)
                        connect(R.id.img_second_permission, ConstraintSet.START,
                                R.id.img_first_permission, ConstraintSet.START, 0)
                        applyTo(findViewById<ConstraintLayout>(R.id.container))
                    }
                    findViewById<ImageView>(R.id.img_second_permission).setImageResource(R.drawable.icon_permision_file)
                }
            } else {
                dismissAllowingStateLoss()
            }

        }
        logEvent(null)
    }

    /**
     * Builds the tracking arguments. type is both for exactly two permissions and storage for any
     * other non-empty count, so a one-entry list gives storage. source is added only when set. A
     * null action records the show event; otherwise the action is added and the click event is
     * recorded.
     */
    private fun logEvent(action: String?) {
        val args = hashMapOf<String, Any>()
        if (permissions?.isNotEmpty() == true) {
            args["type"] = if (permissions!!.size == 2) "both" else "storage"
        }

        if (source != null) {
            args["source"] = source!!
        }

        if (action == null) {
            EventTracker.record("permission_description_show", args)
        } else {
            args["action"] = action
            EventTracker.record("permission_description_click", args)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
