/*
 * Builds a search bar from a layout and reports what the user does to a Callback. Typed text goes
 * through a stream that keeps at most one event per 400 ms and is delivered through
 * SchedulerUtils.composer(). Empty text calls clear() and hides the clear icon; other text calls
 * onTextChanged unless it was set through setSearchText. The keyboard's search action calls
 * onSearch with the trimmed text, or with the hint and tagFlag true when the text is empty. The
 * text subscription stays active until dispose() is called.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.ClickUtils
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SearchEditViewNew(context: Context, attr: AttributeSet?) : ConstraintLayout(context,attr), View.OnClickListener{

    var disposable: Disposable? = null
    var mCallback: SearchEditViewNew.Callback? = null

    // Set when the text is filled in programmatically, so that change is not reported
    private var ignoreNextChange = false

    init {
        View.inflate(context, R.layout.search_edit_view_new, this)
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_back).setOnClickListener(BackClickListener(context))
        findViewById<EditText>(R.id.et_search_input)?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // When ClickUtils.isFastClick reports a repeat within its 1000 ms window, the
                // action is consumed without a search.
                if (ClickUtils.isFastClick(1000L, v)) return@setOnEditorActionListener true
                val etInput = findViewById<EditText>(R.id.et_search_input)?.text?.toString()?.trim()
                if (!TextUtils.isEmpty(etInput)) {
                    mCallback?.onSearch(etInput!!, 1, false)
                } else {
                    // With empty input and a hint of "novel", this leads to onSearch("novel", 1,
                    // true).
                    val hit = findViewById<EditText>(R.id.et_search_input).hint.toString()
                    if (!TextUtils.isEmpty(hit)) {
                        mCallback?.onSearch(hit, 1, true)
                    }
                }
                // Returning true marks the search action as handled; every other action returns
                // false so the EditText keeps its default handling.
                return@setOnEditorActionListener true
            }
            false
        }
        // throttleLast emits only the latest text of each 400 ms window, so typing "abc" quickly
        // gives a single event carrying "abc".
        disposable=com.jakewharton.rxbinding2.widget.RxTextView.textChangeEvents(findViewById<EditText>(R.id.et_search_input)).throttleLast(400, TimeUnit.MILLISECONDS)
            .compose(SchedulerUtils.composer())
            .subscribe({
                val keyWords = it.text().toString().trim()
                val ivClear = findViewById<ImageView>(R.id.iv_clear)
                // The icon is shown first and hidden again just below when the trimmed text is
                // empty, so text of only spaces also hides it.
                if (ivClear.visibility != View.VISIBLE) {
                    ivClear.visibility = View.VISIBLE
                }
                if (TextUtils.isEmpty(keyWords)) {
                    mCallback?.clear()
                    ivClear.visibility=View.GONE
                } else {
                    // The flag skips exactly one non-empty event and then resets; if setSearchText
                    // was given empty text, the flag stays set until the next non-empty event.
                    if (!ignoreNextChange){
                        mCallback?.onTextChanged(keyWords)
                    }else{
                        ignoreNextChange=false
                    }
                }
            },ErrorConsumer)
        requestFocus()
    }

    /**
     * Uses the same order as the search action: trimmed text first, then the hint, and null when
     * both are empty.
     */
    private fun getSearchKeyWord(): String? {
        val keyWord = findViewById<EditText>(R.id.et_search_input)?.text.toString().trim()
        if (!TextUtils.isEmpty(keyWord)) return keyWord
        val hit = findViewById<EditText>(R.id.et_search_input).hint.toString()
        if (!TextUtils.isEmpty(hit)) return hit
        return null
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_clear -> {
                // Setting empty text runs through the text stream, which then calls clear() and
                // hides this icon.
                findViewById<EditText>(R.id.et_search_input)?.text=Editable.Factory.getInstance().newEditable("")}
        }
    }

    fun setHintTag(mes :String) {
        findViewById<EditText>(R.id.et_search_input).hint=mes
    }

    fun setSearchText(mes: String) {
        // The flag is set before the text changes so the throttled event caused by this call is
        // not reported as typing.
        ignoreNextChange = true
        findViewById<EditText>(R.id.et_search_input)?.text=Editable.Factory.getInstance().newEditable(mes)
        // Puts the cursor after the last character of the new text.
        findViewById<EditText>(R.id.et_search_input)?.setSelection(mes.length)
    }

    fun dispose() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    interface Callback{
        /**
         * tagFlag is true only when the hint, not typed text, is searched; type is always passed
         * as 1 from this view.
         */
        fun onSearch(keyWord: String,type:Int=1,tagFlag: Boolean = false)
        fun onTextChanged(keyWord: String)
        fun clear()
    }
}
