/*
 * Shows a text-only custom toast 100 dp above the bottom edge; CustomToastUtils posts it to the
 * main thread. The layout is inflated from wwkk's context, while the toast uses the caller's
 * context when one is given. Exceptions are swallowed, so a failure shows nothing.
 */
package com.daltedex.library.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.daltedex.library.R
import com.dorvitec.business.wwkk

internal class SimpleToastRunnable(
    private val msg: String,
    private val context: Context?
) : Runnable {
    override fun run() {
        try {
            val inflater = wwkk.instance.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val successToastView = inflater.inflate(R.layout.custom_success_toast, null)
            val text = successToastView.findViewById<TextView>(R.id.tv_msg)
            text?.text = msg
            val toast = Toast.makeText(if (context != null) context else wwkk.instance.getContext(), msg, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(100f))
            toast.setView(successToastView)
            toast.show()
        } catch (e: Exception) {
        }
    }
}
