/*
 * Handles the SSL error dialog's proceed button: it dismisses the dialog and calls proceed on the
 * handler, so loading continues.
 */
package com.daltedex.literaturemodule.webview

import android.content.DialogInterface
import android.webkit.SslErrorHandler

class SslProceedListener(private val handler: SslErrorHandler?) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        handler?.proceed()
    }
}
