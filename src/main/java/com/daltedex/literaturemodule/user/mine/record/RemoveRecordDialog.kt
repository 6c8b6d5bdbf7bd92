/*
 * Shows a dialog at the bottom of the screen that asks the user to confirm removing one reading
 * record or all of them. newInstance stores the position, the clear-all flag and the message in
 * the arguments. onCreate reads them back and reports a show event. The view shows the message and
 * wires the two buttons. Confirm passes the choice to the hosting context when that context
 * implements RecordListener.
 */
package com.daltedex.literaturemodule.user.mine.record

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.PDialogFragment

import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.user.mine.record.diff.RecordListener

class RemoveRecordDialog : PDialogFragment(), View.OnClickListener {

    /**
     * Stays -1 only when no arguments were set; a missing position key in the arguments yields 0.
     */
    private var position: Int = -1
    private var clearAll = false
    /**
     * Null when the host context is not a RecordListener; confirm then only dismisses.
     */
    private var listener: RecordListener? = null
    private var content = ""

    private fun bindViews(view: View) {
        view.findViewById<TextView>(R.id.tv_remove_content).text = content
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Styled here, after the dialog exists: transparent background, no decor padding, a light
        // 0.2 dim, full width and content height, at the bottom.
        val window = this.dialog?.window
        window?.run {
            decorView.setPadding(0, 0, 0, 0)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = attributes
            lp.dimAmount = 0.2f
            lp.gravity = Gravity.BOTTOM
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = lp
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? RecordListener
    }

    override fun onClick(v: View?) {
        val viewId = v?.id
        when (viewId) {
            R.id.tv_cancel -> {
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                dismissAllowingStateLoss()
            }
            R.id.tv_confirm -> {
                // The listener gets the choice before dismissal, and clearAll picks which confirm
                // event is reported.
                listener?.onItemChecked(position, clearAll)
                dismissAllowingStateLoss()
                if (clearAll) {
                    EventReporter.reportValue("path_reading_record", "key_clear_dialog_confirm", "click")
                } else {
                    EventReporter.reportValue("path_reading_record", "key_long_click_dialog_confirm", "click")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.BottomInAnimationDialog)
        arguments?.let { args ->
            position = args.getInt("position", 0)
            clearAll = args.getBoolean("all", false)
            content = args.getString("content", "")
        }
        // The same clearAll flag picks the show event, so show and confirm events come in matching
        // pairs.
        if (clearAll) {
            EventReporter.reportValue("path_reading_record", "key_clear_dialog", "show")
        } else {
            EventReporter.reportValue("path_reading_record", "key_long_click_dialog", "show")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_dialog_remove_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * checked is stored under "all" and becomes clearAll when onCreate reads the arguments.
         */
        fun newInstance(position: Int, checked: Boolean, content: String): RemoveRecordDialog {
            val dialog = RemoveRecordDialog()
            dialog.arguments = Bundle().apply {
                putInt("position", position)
                putBoolean("all", checked)
                putString("content", content)
            }
            return dialog
        }
    }
}
