package com.daltedex.library.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

/**
 * Dialog is given a wrapper, never the caller's listener. A null listener still gets a wrapper.
 */
class CustomDialog : Dialog {

    constructor (context: Context, themeResId: Int) : super(context, themeResId)

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(WeakDismissListener(listener))
    }

    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        super.setOnShowListener(WeakShowListener(listener))
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(WeakCancelListener(listener))
    }
}
