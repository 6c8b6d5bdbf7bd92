package com.gardavio.android.resource.ui.core.codec

import android.util.Base64

/**
 * Text form of the AES payloads CryptoUtil produces and reads: standard Base64 without line breaks.
 */
object BytesTransform {

    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    fun decode(data: ByteArray): ByteArray = Base64.decode(data, Base64.DEFAULT)
}
