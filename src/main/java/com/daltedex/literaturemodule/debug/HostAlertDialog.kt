/*
 * Shows a full-screen, frameless dialog with one message and a close icon. The debug screen uses
 * it to explain why host switching is not offered. showAlert creates the dialog with its text and
 * shows it under a fixed tag. onViewCreated puts that text into the layout. The no-argument
 * constructor lets the fragment manager recreate the dialog.
 */
package com.daltedex.literaturemodule.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.PDialogFragment
import com.daltedex.literaturemodule.R

class HostAlertDialog() : PDialogFragment() {
    // Kept in the arguments, so a dialog that the fragment manager rebuilds shows the same text.
    constructor(alertText: String) : this() {
        arguments = Bundle().apply { putString("alert_text", alertText) }
    }

    /**
     * Gives an empty string when the key is missing; requireArguments throws if no arguments
     * bundle was ever set.
     */
    private val alertText: String get() = requireArguments().getString("alert_text", "")

    companion object{
        fun showAlert(fragmentManager: FragmentManager,alert: String){
            val hostAlertThis = HostAlertDialog(alert)

           hostAlertThis.show(fragmentManager, "HostAlertDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog window is built, for the frameless
        // full-screen theme to apply.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater!!.inflate(R.layout.fragment_dialog_host_alert, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_alert).text=alertText
        // dismissAllowingStateLoss closes the dialog even after the host's state has been saved,
        // where a plain dismiss would throw.
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener({ dismissAllowingStateLoss() })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
