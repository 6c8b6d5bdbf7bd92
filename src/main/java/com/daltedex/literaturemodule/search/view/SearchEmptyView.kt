/*
 * Empty-result view whose message holds a tappable phrase that opens the search feedback dialog.
 * bind stores source and content and builds the message from a format string with the phrase
 * inserted. It then styles only that phrase as a touchable, underlined span, and adds a medium
 * font on Android P and later. Tapping the phrase reports an event and shows the dialog with the
 * stored source and content, so bind has to run first.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.search.SearchFeedbackDialog
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView

class SearchEmptyView(context: Context, attrs: AttributeSet?) :
        ConstraintLayout(context, attrs) {

    private var viewCache: HashMap<Int, View?>? = null

    private var source = ""
    private var content = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_empty, this)
        source = ""
        content = ""
    }

    fun bind(source: String, content: String) {
        this.source = source
        this.content = content

        (getChildView(R.id.tvEmptyFinder) as QMUISpanTouchFixTextView).setMovementMethodDefault()
        (getChildView(R.id.tvEmptyFinder) as QMUISpanTouchFixTextView).setNeedForceEventToParent(true)

        // The phrase is inserted into the formatted message and then found again with indexOf. If
        // the format string leaves it out, index is -1 and the message stays unstyled and
        // untappable.
        val target = ResUtils.getString(R.string.joy_search_015)
        val color = Color.parseColor("#7098E7")
        val description = ResUtils.formatString(R.string.joy_search_014, target)
        val descriptionText = SpannableString(description)
        description.indexOf(target).let { index ->
            if (index >= 0) {
                // Each span runs from index up to but not including index + target.length. For
                // example, index 12 with a 7-character phrase covers characters 12 through 18.
                descriptionText.setSpan(
                    object : QMUITouchableSpan(
                        color,
                        color,
                        Color.WHITE,
                        Color.WHITE) {
                        override fun onSpanClick(widget: View) {
                            openFeedback()
                        }
                    },
                    index,
                    index + target.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                descriptionText.setSpan(
                    UnderlineSpan(),
                    index,
                    index + target.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so
                // older devices show the phrase in the view's regular font.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val span = TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Medium.ttf"))
                    descriptionText.setSpan(
                        span,
                        index,
                        index + target.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        (getChildView(R.id.tvEmptyFinder) as QMUISpanTouchFixTextView).typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        (getChildView(R.id.tvEmptyFinder) as QMUISpanTouchFixTextView).text = descriptionText
    }

    private fun openFeedback() {
        (context as? FragmentActivity)?.let {
            EventReporter.reportPath("path_search_empty_find_click", mapOf("source" to source, "content" to content))
            SearchFeedbackDialog.showFeedback(source, content, it.supportFragmentManager)
        }
    }

    /**
     * Caches findViewById results by id; a null result is looked up again on the next call.
     */
    fun getChildView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!!.get(id)

        if (view == null) {
            view = findViewById(id)
            viewCache!!.put(id, view)
        }
        return view
    }
}
