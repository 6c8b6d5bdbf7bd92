/*
 * Handles OK on a JavaScript confirm dialog: it dismisses the dialog and, when needsResult is set,
 * confirms the JsResult, so confirm() returns true.
 */
package com.daltedex.literaturemodule.webview

import android.content.DialogInterface
import android.webkit.JsResult

class JsConfirmOkListener(private var needsResult: Boolean, var result: JsResult?): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
        if (needsResult) {
            result?.confirm()
        }
    }
}
