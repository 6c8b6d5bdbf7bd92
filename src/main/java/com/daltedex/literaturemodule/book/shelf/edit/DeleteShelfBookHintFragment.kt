/*
 * Shows a bottom-anchored dialog that asks the user to confirm removing the selected shelf books,
 * and passes a confirmation on to an EditModeListener. The listener is supplied through
 * newInstance, which stores it in a plain field. Confirm calls onEditModeChanged and then
 * dismisses the dialog, while cancel only dismisses it. onCreate picks the untitled style and
 * animation, onCreateView wires both buttons to this fragment's onClick, and onActivityCreated
 * restyles the dialog window once it exists.
 */
package com.daltedex.literaturemodule.book.shelf.edit

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.PDialogFragment
import com.daltedex.literaturemodule.R
import com.dalmeria.readerlib.util.Utils

class DeleteShelfBookHintFragment : PDialogFragment(), View.OnClickListener {

    /**
     * Set only by newInstance; when it is null, confirming only dismisses the dialog.
     */
    private var callBack: EditModeListener? = null

    override fun onClick(v: View) {
        // Clicks that isFastClick, with 600 as its threshold, treats as too quick after the
        // previous one are ignored, so a double tap cannot fire the callback twice.
        if (Utils.isFastClick(600)) {
            return
        }
        when (v.id) {
            R.id.frag_delete_shelf_book_hint_cancel -> dismissAllowingStateLoss()
            R.id.frag_delete_shelf_book_hint_ensure -> {
                // The callback runs before dismissal, so the host removes the books while the
                // dialog is still attached.
                callBack?.onEditModeChanged()
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists only after the dialog is created, which is why these settings wait for
        // onActivityCreated; the null checks skip them when there is no dialog.
        dialog?.window?.apply {
            //清除padding属性
            decorView.setPadding(0, 0, 0, 0)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Assigning the attributes back makes the window apply the new dim, bottom gravity,
            // full width and wrapped height.
            attributes = attributes.apply {
                dimAmount = 0.2f
                gravity = Gravity.BOTTOM
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomInAnimationDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_delete_shelf_book_hint, container, false).apply {
            findViewById<View>(R.id.frag_delete_shelf_book_hint_cancel).setOnClickListener(this@DeleteShelfBookHintFragment)
            findViewById<View>(R.id.frag_delete_shelf_book_hint_ensure).setOnClickListener(this@DeleteShelfBookHintFragment)
        }
    }

    companion object {

        fun newInstance(callBack: EditModeListener): DeleteShelfBookHintFragment {
            return DeleteShelfBookHintFragment().apply {
                this.callBack = callBack
            }
        }
    }
}
