/*
 * Handles cancel on a JavaScript prompt dialog: it dismisses the dialog and, when needsResult is
 * set, cancels the JsPromptResult, so prompt() returns null.
 */
package com.daltedex.literaturemodule.webview

import android.content.DialogInterface
import android.webkit.JsPromptResult

class JsPromptCancelListener(private var needsResult: Boolean, var result: JsPromptResult?): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
        if (needsResult) {
            result?.cancel()
        }
    }
}
