/*
 * Builds styled text: one helper makes the first occurrence of each given string clickable and
 * coloured, and the other colours a whole string and recolours one part of it. A click runs an
 * optional callback, then opens a web view activity, looked up by class name, with the URL at the
 * same position as the clicked string.
 */
package com.daltedex.dialer.base.baseutil.textspan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

object TextSpanUtil {
    /**
     * contentText 全文
     *
     * @param clickStrings 需要点击的字符
     * @param onClick 回调
     */
    fun buildClickableText(
        content: String,
        clickStrings: Array<String>,
        openUrls: Array<String>,
        clolor: String = "#4a8af4",
        onClick: (() -> Unit)? = null
    ): SpannableStringBuilder {
        return SpannableStringBuilder(content).apply {
            // Matching uses indexOf, so a string that appears twice is linked only where it first
            // appears.
            clickStrings.forEachIndexed { index, _ ->
                setSpan(ClickSpan(index, this, clickStrings, onClick, openUrls, content, clolor), content.indexOf(clickStrings[index]), content.indexOf(clickStrings[index]) + clickStrings[index].length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(Color.parseColor(clolor)), content.indexOf(clickStrings[index]), content.indexOf(clickStrings[index]) + clickStrings[index].length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    /**
     * 高亮文本部分内容（仅适用颜色变化）
     *
     * @param content 全文
     * @param highlightStr 高亮的字符
     * @param defaultColor 默认的颜色
     * @param highlightColor 高亮颜色
     */
    fun highlightText(content: String, highlightStr: String, defaultColor: String, highlightColor: String): SpannableString {
        val spanString = SpannableString(content)
        val defaultSpan = ForegroundColorSpan(Color.parseColor(defaultColor))
        // The default colour covers the whole text first, and the highlight span added below
        // covers part of that same range as well.
        spanString.setSpan(defaultSpan, 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Only the first occurrence is used: for content "Call now" and highlightStr "now", start
        // is 5 and end is 8, so characters 5 to 7 get the highlight colour.
        val highlightStart = content.indexOf(highlightStr)
        if (highlightStart < 0) {
            return spanString
        }
        val highlightEnd = highlightStr.length + highlightStart
        if (highlightStart < spanString.length && highlightEnd <= spanString.length) {
            val highlightSpan = ForegroundColorSpan(Color.parseColor(highlightColor))
            spanString.setSpan(highlightSpan, highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spanString
    }

    private class ClickSpan(private val index: Int, builder: SpannableStringBuilder, clickStrings: Array<String>, private val onClick: (() -> Unit)? = null, private val openUrls: Array<String>, content: String, clolor: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // 回调
            onClick?.invoke()
            openWebView(widget.context, openUrls[index])
        }
    }

    private fun openWebView(context: Context, url: String) {
        try {
            // The activity class is found by name at run time. If it is not present, the stack
            // trace is printed and no page opens.
            val intent = Intent(context, Class.forName("com.daltedex.literaturemodule.webview.CTWebViewActivity"))
            intent.putExtra("webview_url", url)
            // The flag is needed because the view's context may not be an Activity, and starting
            // an activity from any other context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

}
