/*
 * Handles the SSL error dialog's cancel button: it dismisses the dialog and calls cancel on the
 * handler, stopping that load.
 */
package com.daltedex.literaturemodule.webview

import android.content.DialogInterface
import android.webkit.SslErrorHandler

class SslCancelListener(private val handler: SslErrorHandler?) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        handler?.cancel()
    }
}
