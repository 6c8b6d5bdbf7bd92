/*
 * Dialog subclass whose dismiss, show and cancel setters each remember the caller's listener in a
 * private field and register a wrapper object built from it with Dialog instead.
 */
package com.daltedex.library.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

class CustomDialog : Dialog {

    constructor (context: Context, themeResId: Int) : super(context, themeResId)

    /**
     * Each field holds the last listener its setter received, null included; calling the setter
     * again replaces both it and the registered wrapper.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var showListener: DialogInterface.OnShowListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
        super.setOnDismissListener(WeakDismissListener(listener))
    }

    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        showListener = listener
        super.setOnShowListener(WeakShowListener(listener))
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        cancelListener = listener
        super.setOnCancelListener(WeakCancelListener(listener))
    }
}
