/*
 * Static Android helpers for unit conversion, click debouncing and whitespace or character-width
 * handling of text. Conversions read density from the given context's display metrics. Both click
 * checks share one timestamp, so a click accepted by either resets the window for the other.
 */
package com.dalmeria.readerlib.util

import android.content.Context
import android.util.TypedValue
import kotlin.math.absoluteValue

class Utils private constructor() {


	/**
	 * Any instantiation, including through reflection, throws; only the companion functions are
	 * usable.
	 */
	init {
		throw UnsupportedOperationException("cannot be instantiated")
	}

	companion object {

		/**
		 * Time in ms of the last click let through; it changes only when a check returns false.
		 */
		private var lastClickTime: Long = 0
		private const val MIN_CLICK_DELAY_TIME = 600


		fun dp2px(context: Context, dpVal: Float): Int {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dpVal, context.resources.displayMetrics).toInt()
		}

		/**
		 * Adds 0.5 to round to nearest, where dp2px truncates: 10dp at density 2.75 gives 28 here
		 * and 27 there.
		 */
		fun dp2Px(context: Context, dpValue: Float): Int {
			val scale: Float = context.resources.displayMetrics.density;
			return (dpValue * scale + 0.5f).toInt()
		}

		fun sp2px(context: Context, spVal: Float): Int {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					spVal, context.resources.displayMetrics).toInt()
		}

		fun px2dp(context: Context, pxVal: Float): Float {
			val scale: Float = context.resources.displayMetrics.density
			return (pxVal / scale)
		}

		fun isFastClick(time: Long): Boolean {
			var flag = true
			val currentClickTime: Long = System.currentTimeMillis()
			// True means under time ms since the last accepted click; the absolute value also
			// catches a backward clock jump.
			if ((currentClickTime - lastClickTime).absoluteValue >= time) {
				flag = false
			}
			if (!flag) {
				lastClickTime = System.currentTimeMillis()
			}
			return flag;
		}

		fun px2sp(context: Context, pxVal: Float): Float {
			return pxVal / context.resources.displayMetrics.scaledDensity
		}

		fun isBlank(str: String): Boolean {
			val strLen = str.length
			if (strLen == 0) {
				return true
			}
			// Only spaces, no-break spaces and ideographic spaces count as blank; tabs and
			// newlines do not.
			return (0 until strLen).none { str[it].code != ' '.code && str[it].code != '\u00A0'.code && str[it].code != '　'.code }
		}

		/**
		 * 全角转半角
		 */
		fun fullToHalf(s: String): String {
			val chars: CharArray = s.toCharArray()
			for (i in chars.indices) {
				// Ideographic space becomes a plain space, and U+FF01..U+FF5E drop by 65248, so
				// 65313 becomes 65 'A'.
				if (chars[i].code == 12288) {
					chars[i] = ' '
				} else if (chars[i].code in 65281..65374) {
					chars[i] = (chars[i].code - 65248).toChar()
				}
			}
			return String(chars)

		}

		/**
		 * 半角转全角
		 */
		fun halfToFull(s: String): String {
			val chars: CharArray = s.toCharArray()
			for (i in chars.indices) {
				if (chars[i].code == 32) {
					chars[i] = 12288.toChar()
				} else if (chars[i].code in 33..126) {
					chars[i] = (chars[i].code + 65248).toChar()
				}
			}
			return String(chars)
		}

		fun trimBeforeReplace(text: String, replace: String): String {
			val content = text
			val length = text.length
			var start = 0
			// Skips leading spaces, ideographic spaces and U+FEFF; the second loop does the same
			// from the end.
			while (start < length) {
				val c = text[start]
				if (c != ' '
						&& 12288.toChar() != c
						&& c != '\uFEFF'
				) break
				start++
			}
			var end = length
			while (end > start) {
				val c = text[end - 1]
				if (c != ' '
						&& 12288.toChar() != c
						&& c != '\uFEFF'
				) break
				end--
			}
			// Replace is prefixed only if something was stripped, so all-blank text returns just
			// replace.
			if (start > 0 || end < content.length) {
				text.substring(start, end).also {
					return replace + it
				};
			} else {
				return content
			}
		}

		fun isFastClick(): Boolean {
			var flag = true
			val currentClickTime = System.currentTimeMillis()
			if ((currentClickTime - lastClickTime).absoluteValue >= MIN_CLICK_DELAY_TIME) {
				flag = false
			}
			if (!flag) {
				lastClickTime = System.currentTimeMillis()
			}
			return flag
		}
	}






}
