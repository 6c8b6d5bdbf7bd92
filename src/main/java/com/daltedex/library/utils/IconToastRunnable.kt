/*
 * Builds and shows a custom toast with an optional icon and an optional dark background; it runs
 * on the main thread after CustomToastUtils posts it. It inflates the layout from wwkk's context,
 * fills in the message and icon, then attaches the view to a short toast placed near the bottom.
 * Any exception is swallowed, so a failed toast simply shows nothing.
 */
package com.daltedex.library.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.daltedex.library.R
import com.dorvitec.business.wwkk

internal class IconToastRunnable(
        private val darkBackground: Boolean,
        private val msg: String,
        private val icon: Int?,
        private val context: Context?,
) : Runnable {

    override fun run() {
        try {
            val inflater = wwkk.instance.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val successToastView: View = inflater.inflate(R.layout.custom_toast_with_icon, null)

            if (darkBackground) {
                (successToastView.findViewById<LinearLayout?>(R.id.root))?.setBackgroundResource(R.drawable.custom_toast_bg_dark)
            }
            successToastView.findViewById<TextView>(R.id.tv_msg)?.text = msg

            val iconView = successToastView.findViewById<ImageView>(R.id.iv_icon)
            // A null icon hides the image view, so the layout shows text only.
            if (icon == null)
                iconView?.visibility = View.GONE
            else {
                iconView?.visibility = View.VISIBLE
                iconView?.setImageResource(icon)
            }

            // A null caller context falls back to wwkk's context.
            val toast = Toast.makeText(if (context != null) context else wwkk.instance.getContext(), msg, Toast.LENGTH_SHORT)
            // The toast sits 100 dp above the bottom edge, converted to pixels.
            toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(100f))
            toast.setView(successToastView)
            toast.show()
        } catch (e: Exception) {
        }
    }
}
