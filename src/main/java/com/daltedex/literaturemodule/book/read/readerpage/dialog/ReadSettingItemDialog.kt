/*
 * Shows a bottom-anchored dialog listing lock-time choices and reports the chosen one. The text
 * list is turned into KeyValue rows for ReadSettingItemAdapter. Once the view exists, initView
 * wires up the list, its page-style background and the click handler. Tapping a row's content view
 * sends its position and text to the listener set through setListener, then dismisses the dialog.
 */
package com.daltedex.literaturemodule.book.read.readerpage.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.adapter.ReadSettingItemAdapter
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.trello.rxlifecycle3.components.support.RxDialogFragment

/**
 * 阅读器底部settingreycle的dialog
 */
class ReadSettingItemDialog : RxDialogFragment() {
    private var listener: OnLockTimeSelectListener? = null
    private var keyValues = ArrayList<KeyValue>()
    /**
     * Five display strings in a fixed order. Indexes 0 and 4 are plain resources, and indexes 1 to
     * 3 fill the same format string with 5, 10 and 30. The click handler indexes this list by
     * adapter position.
     */
    private val lockTimeValues = arrayListOf(
            ResUtils.getString2(R.string.joy_reader_028),
            String.format(ResUtils.getString2(R.string.joy_reader_029), 5),
            String.format(ResUtils.getString2(R.string.joy_reader_029), 10),
            String.format(ResUtils.getString2(R.string.joy_reader_029), 30),
            ResUtils.getString2(R.string.joy_reader_030)
    )

    /**
     * Clearing first keeps the list at five rows if this runs again. Each row's key is its index
     * as text, so the rows come out keyed 0 to 4, all unchecked.
     */
    private fun buildKeyValues(): ArrayList<KeyValue> {
        keyValues.clear()
        lockTimeValues.forEachIndexed { index, s ->
            val keyValue = KeyValue().run {
                key = index.toString()
                value = s
                checked = false
                this
            }
            keyValues.add(keyValue)
        }
        return keyValues
    }

    /**
     * Built on first access, which can come from addItem before the view exists as well as from
     * initView.
     */
    private val adapter by lazy {
        ReadSettingItemAdapter(buildKeyValues())
    }

    private fun initView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.setHasFixedSize(true)
            it.adapter = adapter
            it.background = ResUtils.getDrawable(ReaderSettings.instance.pageStyle.pageColor.color4)
        }
        // Only taps on the child with id content count. The position indexes lockTimeValues
        // directly because the adapter rows were built from it in the same order. With no listener
        // set, the tap still dismisses the dialog.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.content) {
                listener?.onLockTimeSelected(position, lockTimeValues[position])
                dismiss()
            }
        }
        // Reported each time the view is set up, so recreating the view reports again.
        EventReporter.reportValue("path_read_setting", "key_read", "click_lock_time_dialog_show")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomInAnimationDialog)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        val params = dialog?.window?.attributes as WindowManager.LayoutParams
        dialog?.window?.let {
            it.attributes = setDialogLayoutParams(params)
        }
        return inflater.inflate(R.layout.frag_dialog_read_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Makes the window span the full width, take only its content's height and sit at the bottom
     * of the screen.
     */
    private fun setDialogLayoutParams(params: WindowManager.LayoutParams): WindowManager.LayoutParams {
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.BOTTOM
        return params
    }

    interface OnLockTimeSelectListener {
        fun onLockTimeSelected(position: Int, value: String)
    }

    fun addItem(item: String) {
        adapter.setSelectedValue(item)
    }

    fun setListener(listener: OnLockTimeSelectListener) {
        this.listener = listener;
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
