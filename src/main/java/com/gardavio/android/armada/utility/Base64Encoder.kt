/*
 * Encodes a string's UTF-8 bytes as standard Base64 text with the +/ alphabet and = padding. Each
 * step packs up to three input bytes into a 24-bit value and emits its 6-bit groups, starting from
 * the top.
 */
package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

object Base64Encoder {

  fun encode(str: String): String {
    return encodeBytes(str.toByteArray()).toString(Charsets.UTF_8)
  }

  private fun encodeBytes(bs: ByteArray): ByteArray {
    val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '+' + '/'
    val charArray = chars.toCharArray()
    var idx = 0
    var pad = 0
    val output = ByteArrayOutputStream()

    while (idx < bs.size) {
      var b = 0xff and bs[idx++].toInt() shl 16 and 0xffffff
      if (idx < bs.size) {
        b = b or (0xff and bs[idx++].toInt() shl 8)
      } else {
        pad++
      }
      if (idx < bs.size) {
        b = b or (0xff and bs[idx++].toInt())
      } else {
        pad++
      }

      // A short last group emits 4 minus pad characters, and the loop below adds pad "=" signs, so
      // the single byte 0x4D gives "TQ" and then "TQ==". Only bits 18 to 23 are read, so bits that
      // shl 6 pushes above 24 do not matter.
      for (i in 0 until (4 - pad).coerceAtLeast(0)) {
        output.write(charArray[b and 0xfc0000 shr 18].code)
        b = b shl 6
      }
    }
    for (i in 0 until pad) {
      output.write('='.code)
    }
    return output.toByteArray()
  }
}
