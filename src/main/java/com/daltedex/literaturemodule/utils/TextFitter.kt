/*
 * Measures text with a TextView's paint. isWithinLines wraps the text line by line to tell whether
 * any is left after the given number of lines. fitTextSize lowers the text size in dip one step at
 * a time until the text fits a width given in dp or the minimum is reached.
 */
package com.daltedex.literaturemodule.utils

import android.util.TypedValue
import android.widget.TextView
import app.util.dimen.DimenUtils

object TextFitter {

    // returns true if text is still left after breaking it into 'lines' lines of 'width'
    fun isWithinLines(
        textview: TextView,
        text: String?,
        width: Float,
        wrapAtWhitespace: Boolean,
        lines: Int
    ): Boolean {
        if (text == null) return false

        var thisText: String = text
        var startIndex = 0
        var endIndex: Int
        for (i in 0 until lines) {
            if (thisText.isEmpty()) return false
            var breakNext = true

            // This is the number of characters that fit in width; an earlier newline ends the line
            // there and turns off whitespace wrapping for that line.
            endIndex = textview.paint.breakText(thisText, true, width, null)

            for (j in 0 until endIndex) {
                if ('\n' == thisText[j]) {
                    endIndex = j + 1
                    breakNext = false
                    break
                }
            }

            // break at the last whitespace instead of mid-word
            if (breakNext && wrapAtWhitespace && endIndex < thisText.length) {
                // If the line holds no whitespace, the width-based break stands.
                for (j in endIndex - 1 downTo 0) {
                    if (thisText[j].isWhitespace()) {
                        endIndex = j + 1
                        break
                    }
                }
            }
            startIndex = endIndex
            thisText = thisText.substring(startIndex)
        }
        return thisText.isNotEmpty()
    }


    fun fitTextSize(textView: TextView, text: String?, size: Float,
                    minimum: Float, maxWidth: Float): Float {
        var currentSize = size
        text?.let {
            // Adding one first lets the loop try size itself. For example, with size 16 and
            // minimum 12 the loop tries 16, 15, 14 and so on, and stops at the first size that
            // fits or at 12.
            currentSize += 1
            do {
                currentSize--
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentSize)
            } while (textView.paint.measureText(it) > DimenUtils.dpToPx(maxWidth) && currentSize > minimum)
        }
        return currentSize
    }


}
