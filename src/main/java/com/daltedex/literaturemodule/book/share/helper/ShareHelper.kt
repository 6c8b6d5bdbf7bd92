/*
 * Shares a URL through the Facebook share dialog and copies text to the clipboard. shareLink
 * builds link content and shows the dialog only when the SDK reports it can. It attaches a
 * FacebookShareCallback that runs the caller's callback after a successful share. copyToClipboard
 * writes plain text and then shows a toast at the bottom of the screen.
 */
package com.daltedex.literaturemodule.book.share.helper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.ToastUtils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

object ShareHelper {
    fun shareLink(activity: FragmentActivity, url: String, callback: (() -> Unit)?) {
        val content = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .build()
        // If the dialog cannot be shown, the method returns without showing anything and the
        // callback is never called.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(activity)
            shareDialog.registerCallback(CallbackManager.Factory.create(), FacebookShareCallback(callback))
            shareDialog.show(content)
        }
    }

    fun copyToClipboard(context: Context?, content: String) {
        // A null context skips both the copy and the toast.
        context?.let {
            val clipData = ClipData.newPlainText("label", content)
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(clipData)
            ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_share_005), Gravity.BOTTOM)
        }
    }

    /**
     * Only onSuccess forwards to the optional callback, and a null callback makes success a no-op
     * as well.
     */
    class FacebookShareCallback(private val callback: (() -> Unit)?) : FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            callback?.invoke()
        }

        override fun onCancel() {
        }

        override fun onError(error: FacebookException) {
        }
    }
}
