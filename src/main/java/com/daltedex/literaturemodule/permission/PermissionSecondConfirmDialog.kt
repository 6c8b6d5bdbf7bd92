/*
 * Shows the second-step permission dialog, which follows a refusal of the first prompt. show
 * stores the callback, permission list and source, then adds the dialog to the activity's fragment
 * manager. One button reports false and logs cancel; the other reports true and logs setup. Each
 * then dismisses the dialog. A show event is recorded once the view exists.
 */
package com.daltedex.literaturemodule.permission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.PDialogFragment
import com.daltedex.library.stat.event.EventTracker
import com.daltedex.literaturemodule.R

class PermissionSecondConfirmDialog : PDialogFragment() {

    private var listener: ((Boolean) -> Unit)? = null

    private var permissions: List<String>? = null

    private var source: String? = null

    companion object {
        fun show(activity: FragmentActivity, permissions: List<String>?, source: String?,
                 extra: Int, listener: ((Boolean) -> Unit)?) {
            PermissionSecondConfirmDialog().apply {
                this.listener = listener
                this.permissions = permissions
                this.source = source
            }.show(activity.supportFragmentManager, "PermissionSecondConfirmDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_permission_second_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.run {
            // As in the first dialog, the callback runs before the event is logged and the dialog
            // is dismissed.
            findViewById<AppCompatButton>(R.id.tv_cancel_btn).setOnClickListener {
                listener?.invoke(false)
                logEvent("cancel")
                dismissAllowingStateLoss()
            }
            findViewById<AppCompatButton>(R.id.tv_red_task_package_btn).setOnClickListener {
                listener?.invoke(true)
                logEvent("setup")
                dismissAllowingStateLoss()
            }
        }
        logEvent(null)
    }

    /**
     * Uses the same argument rules as PermissionConfirmDialog, under its own event names. type is
     * both for exactly two permissions, storage for any other non-empty list, and absent for a
     * null or empty one. source is added only when non-null, and a null action records the show
     * event.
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
            EventTracker.record("permission_confirm_show", args)
        } else {
            args["action"] = action
            EventTracker.record("permission_confirm_click", args)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
