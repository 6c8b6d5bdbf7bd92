/*
 * Search input bar that turns typing, the keyboard search key and its clear and cancel buttons
 * into Callback events. init wires the buttons, the input font, the IME action and a throttled
 * text watcher, which runs until disposeWatcher is called. A Callback must be set through
 * setEditorInput before any event reaches anyone; until then every callback?. call is skipped.
 * setInputText fills the box from code and sets suppressCallback, so the next watched change is
 * not reported as typing.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SearchEditorView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), View.OnClickListener {

    private var viewCache: HashMap<Int, View?>? = null

    private var callback: Callback? = null

    /**
     * 抑制一次输入框变化回调，例如被动填充文本或是联想提示触发被动填充
     */
    private var suppressCallback = false

    /**
     * Kept so disposeWatcher can end the text watcher; nothing else here disposes it.
     */
    private var watchDisposable: Disposable? = null

    init {
        View.inflate(context, R.layout.view_search_editor, this)
        (getChildView(R.id.editorClear) as AppCompatImageView).setOnClickListener(this)
        (getChildView(R.id.editorCancel) as ManropeSemiBoldTextView).setOnClickListener(this)

        (getChildView(R.id.editorInput) as EditText).typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")

        (getChildView(R.id.editorInput) as EditText).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // 主动搜索加一个防抖
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A repeat press of the search key within 1000 ms is consumed without
                    // searching.
                    if (DoubleClickChecker.isDoubleClick(1000, view)) {
                        return true
                    }
                    val inputText = (getChildView(R.id.editorInput) as EditText?)?.text?.toString()?.trim()
                    // Trimmed input wins. With blank input the hint itself is searched and flagged
                    // predict=true. Both paths send type 1.
                    if (!TextUtils.isEmpty(inputText)) {
                        callback?.onSearch(inputText!!, 1, false)
                    } else {
                        val hint = (getChildView(R.id.editorInput) as EditText).hint.toString()
                        // An empty hint searches nothing, yet the action is still consumed by
                        // returning true.
                        if (!TextUtils.isEmpty(hint)) {
                            callback?.onSearch(hint, 1, true)
                        }
                    }
                    return true
                }
                return false
            }
        })

        // throttleLast(400 ms) emits only the latest change in each 400 ms window, so typing "abc"
        // quickly yields one event carrying "abc". textChangeEvents also emits the current text on
        // subscribe, so an empty box starts with onClear.
        watchDisposable = RxTextView.textChangeEvents(getChildView(R.id.editorInput) as EditText).throttleLast(400, TimeUnit.MILLISECONDS)
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe(
                {
                    val text = it.text().toString().trim()
                    // The clear button is shown for every event, then hidden again below when the
                    // text is empty.
                    if ((getChildView(R.id.editorClear) as AppCompatImageView).visibility != View.VISIBLE) {
                        (getChildView(R.id.editorClear) as AppCompatImageView).visibility = View.VISIBLE
                    }
                    // Whitespace-only input counts as empty because the text was trimmed.
                    if (TextUtils.isEmpty(text)) {
                        callback?.onClear()
                        (getChildView(R.id.editorClear) as AppCompatImageView).visibility = View.GONE
                    } else if (!suppressCallback) {
                        callback?.onTextChanged(text)
                    } else {
                        // The flag resets after one skipped non-empty change; an empty change
                        // takes the onClear branch and leaves the flag set.
                        suppressCallback = false
                    }
                },
                { throwable -> throwable.message }
            )

        requestFocus()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Clearing goes through setText, so the watcher rather than this handler calls onClear
            // and hides the button.
            R.id.editorClear -> {
                (getChildView(R.id.editorInput) as EditText).setText(
                    Editable.Factory.getInstance().newEditable(
                        ""
                    )
                )
            }
            R.id.editorCancel -> {
                callback?.onCancel()
            }
        }
    }

    /**
     * showCancel defaults to true; false removes the cancel button from the layout.
     */
    fun setEditorInput(callback: Callback, showCancel: Boolean = true) {
        this.callback = callback
        (getChildView(R.id.editorCancel) as ManropeSemiBoldTextView).visibility =
            if (showCancel) View.VISIBLE else View.GONE
    }

    /**
     * null restores the default hint string; the hint is what gets searched when the search key is
     * pressed on empty input.
     */
    fun setHint(hint: String? = null) {
        (getChildView(R.id.editorInput) as EditText).hint = hint ?: ResUtils.getString(R.string.joy_search_001)
    }

    /**
     * Sends a search through the same callback as the keyboard, but without the 1000 ms debounce.
     */
    fun notifySearch(keyword: String, type: Int, predict: Boolean) {
        callback?.onSearch(keyword, type, predict)
    }

    fun setInputText(mes: String) {
        // Set before setText so that the resulting watcher event skips onTextChanged; the cursor
        // is then moved to the end of the text.
        suppressCallback = true
        (getChildView(R.id.editorInput) as EditText).setText(Editable.Factory.getInstance().newEditable(mes))
        (getChildView(R.id.editorInput) as EditText).setSelection(mes.length)
    }

    fun disposeWatcher() {
        // Calling it again after disposal, or before any watcher exists, does nothing.
        if (watchDisposable != null && !watchDisposable!!.isDisposed) {
            watchDisposable!!.dispose()
        }
    }

    /**
     * Same lazy id cache as in the other views; a null lookup is retried on the next call.
     */
    fun getChildView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]

        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Events raised by this view. predict=true in onSearch means the hint was searched instead of
     * typed text.
     */
    interface Callback {

        /**
         * 搜索回调
         */
        fun onSearch(keyword: String, type: Int, predict: Boolean)

        fun onTextChanged(text: String)

        fun onCancel()

        fun onClear()
    }
}
