/*
 * Handles OK on a JavaScript prompt dialog: it dismisses the dialog and, when needsResult is set,
 * confirms the JsPromptResult with the EditText's current text as prompt()'s return value.
 */
package com.daltedex.literaturemodule.webview

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.widget.EditText

class JsPromptOkListener(private var needsResult: Boolean, var result: JsPromptResult?, var text: EditText?): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
        if (needsResult) {
            result!!.confirm(text!!.getText().toString())
        }
    }
}
