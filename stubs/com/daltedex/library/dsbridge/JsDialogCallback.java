// Stand-in for the JS-dialog hook of the DSBridge WebView library (repackaged by the app under
// com.daltedex.library.dsbridge; not served by Maven). The page's alert/confirm/prompt calls are
// handed to this callback so the app can show its own dialogs.
package com.daltedex.library.dsbridge;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public interface JsDialogCallback {
    void onAlert(String message, boolean needsResult, JsResult result);

    void onConfirm(String message, boolean needsResult, JsResult result);

    void onPrompt(String message, String defaultValue, boolean needsResult, JsPromptResult result);
}
