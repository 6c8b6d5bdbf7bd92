package com.daltedex.library.utils

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.daltedex.library.app.AppCompat

/**
 * Plain text toasts, from any thread (posted to the main thread when needed). A blank message
 * shows nothing. Without a Context the application's is used.
 */
object ToastUtils {

    /** Whether developer toasts are wanted; the app's main process turns them off at start. */
    @JvmField
    var enabled: Boolean = true

    @JvmStatic
    fun show(msg: String?) = showToast(null, msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun show(@StringRes resId: Int) {
        val context = AppCompat.getInstance().context ?: return
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun showToast(msg: String?) = showToast(null, msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showToast(context: Context?, msg: String?) = showToast(context, msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showTextToast(context: Context?, msg: String?) = showToast(context, msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showLongToast(context: Context?, msg: String?) = showToast(context, msg, Toast.LENGTH_LONG)

    @JvmStatic
    fun show(context: Context?, msg: String?) = showToast(context, msg, Toast.LENGTH_SHORT)

    private fun showToast(context: Context?, msg: String?, duration: Int) {
        if (msg.isNullOrBlank()) return
        val ctx = (context ?: AppCompat.getInstance().context)?.applicationContext ?: return
        val task = Runnable { Toast.makeText(ctx, msg, duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else HandlerUtils.getMainHandler().post(task)
    }

    @JvmStatic
    fun showMessage(msg: String?) = show(msg)

    @JvmStatic
    fun showToastRes(@StringRes resId: Int) = show(resId)

    @JvmStatic
    fun showToast(@StringRes resId: Int) = show(resId)
}
