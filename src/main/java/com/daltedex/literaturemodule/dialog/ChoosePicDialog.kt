/*
 * Shows a full-width picker anchored to the bottom of the screen with camera, album and cancel
 * choices, and reports the choice to a PicSelectListener passed to newInstance. Picking camera or
 * album first dismisses the sheet. The callback then runs behind a storage-permission gate: at
 * once if the permission is already held, otherwise only after the user accepts
 * PermissionConfirmDialog or, after refusing it, PermissionSecondConfirmDialog. Cancel only
 * dismisses and calls nothing.
 */
package com.daltedex.literaturemodule.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.daltedex.library.base.BaseSafeDialogFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.permission.PermissionConfirmDialog
import com.daltedex.literaturemodule.permission.PermissionSecondConfirmDialog
import com.daltedex.literaturemodule.permission.PermissionUtils

class ChoosePicDialog : BaseSafeDialogFragment(), View.OnClickListener {

    interface PicSelectListener {
        fun onCameraSelected()
        fun onAlbumSelected()
    }

    /**
     * Set only by newInstance. When it is null, camera and album still dismiss and go through the
     * permission prompts, but nothing is reported.
     */
    private var listener: PicSelectListener? = null

    private fun bindClickListeners(view: View) {
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_select_camera).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_select_album).setOnClickListener(this)
    }

    /**
     * Runs once the dialog window exists, so the window can be reshaped. Zero decor padding, a
     * transparent background, bottom gravity, full width and content height make the inflated
     * layout sit flush along the bottom edge.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        if (window != null) {
            window.decorView.setPadding(0, 0, 0, 0)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = window.attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_cancel -> dismissAllowingStateLoss()
            R.id.tv_select_album -> {
                dismissAllowingStateLoss()
                actionWithStoragePermission {
                    listener?.onAlbumSelected()
                }
            }
            R.id.tv_select_camera -> {
                dismissAllowingStateLoss()
                actionWithStoragePermission {
                    listener?.onCameraSelected()
                }
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomInAnimationDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_dialog_user_logo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners(view)
    }

    /**
     * Gates the album and camera callbacks. Example: without the permission, tapping continue on
     * the first prompt runs action. Tapping refuse opens the second prompt, and only its true
     * answer runs action, so a second refusal drops the choice. With no activity attached, nothing
     * is shown and action never runs.
     */
    private fun actionWithStoragePermission(action: () -> Unit) {
        if (PermissionUtils.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            action()
        } else {
            // A one-entry list makes PermissionConfirmDialog use its single-permission layout, and
            // both prompts log the type storage.
            val permissions = listOf("write_permission")
            activity?.let {
                PermissionConfirmDialog.show(it, permissions, source = "feedback") { granted ->
                    if (granted) {
                        action()
                    } else {
                        PermissionSecondConfirmDialog.show(it, permissions, "feedback", 1) { manuallyOpen ->
                            if (manuallyOpen) {
                                action()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(listener: PicSelectListener?): ChoosePicDialog {
            val dialog = ChoosePicDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
