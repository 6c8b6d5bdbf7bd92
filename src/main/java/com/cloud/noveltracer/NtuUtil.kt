/*
 * Helper functions shared by the builders: random ids hashed through MD5Util, slicing entrance and
 * layout codes out of an ntu string, and assembling page urls from ReadingRecorder.productNumber,
 * the two codes and a three-character base-36 page suffix.
 */
package com.cloud.noveltracer

import android.text.TextUtils
import android.util.Log
import java.util.UUID

fun createId(entrance: NtuEntrance, layout: NtuLayout): String {
    val randomString = UUID.randomUUID().toString() + System.currentTimeMillis() + "__" +
            entrance.code + layout.code
    return MD5Util.getMD5(randomString)
}

fun extractLayout(ntu: String): String {
    // An ntu of at least seven characters has its layout at indices 5 to 6; for "abCDEfg" this
    // returns "fg".
    if (ntu.length < 7) {
        return NtuConfig.emptyValue
    }
    return ntu.substring(5, 7)
}

fun createNtuId(ntu: String): String {
    if (TextUtils.isEmpty(ntu)) {
        return ""
    }
    val randomString = UUID.randomUUID().toString() + System.currentTimeMillis() + ntu
    return MD5Util.getMD5(randomString)
}

fun createIdFromCodes(entrance: String, layout: String): String {
    val randomString = UUID.randomUUID().toString() + System.currentTimeMillis() + "__" +
            entrance + layout
    return MD5Util.getMD5(randomString)
}

internal fun logDebug(tag: String, msg: String) {
    // Writes to Log.d only while ReadingRecorder.isPaused is true.
    if (ReadingRecorder.isPaused) {
        Log.d(tag, msg)
    }
}

internal fun buildPageUrl(entrance: NtuEntrance, layout: NtuLayout, pageNo: Int): String {
    return ReadingRecorder.productNumber + entrance.code + layout.code + toBase36Suffix(pageNo)
}

internal fun buildPageUrl(entrance: String, layout: String, pageNo: Int): String {
    return ReadingRecorder.productNumber + entrance + layout + toBase36Suffix(pageNo)
}

private fun toBase36Suffix(pageNo: Int): String {
    // Example: 5 gives "005", 40 ("14" in base 36) gives "014", and 46656 ("1000") keeps its last
    // three characters, "000"; zero and negatives give "000".
    if (pageNo <= 0) return "000"
    var digits = pageNo.toString(36)
    digits = when (digits.length) {
        1 -> {
            "00$digits"
        }
        2 -> {
            "0$digits"
        }
        3 -> {
            digits
        }
        else -> {
            digits.substring(digits.length - 3)
        }
    }
    return digits
}

internal fun extractEntrance(ntu: String): String {
    if (ntu.length < 7) {
        return NtuConfig.emptyValue
    }
    return ntu.substring(2, 5)
}
