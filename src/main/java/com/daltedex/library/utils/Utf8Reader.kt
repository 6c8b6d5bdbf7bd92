package com.daltedex.library.utils

import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.io.Reader

/**
 * Reads text from a stream in the given charset (UTF-8 for chapter files), dropping a leading
 * UTF-8 byte-order mark so it does not show up as the first character.
 */
class Utf8Reader(input: InputStream, charsetName: String) : Reader() {
    private val reader: InputStreamReader

    init {
        val stream = PushbackInputStream(input, 3)
        val head = ByteArray(3)
        var n = 0
        while (n < 3) {
            val r = stream.read(head, n, 3 - n)
            if (r < 0) break
            n += r
        }
        val bom = n == 3 && head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte() && head[2] == 0xBF.toByte()
        if (!bom && n > 0) stream.unread(head, 0, n)
        reader = InputStreamReader(stream, charsetName)
    }

    override fun read(cbuf: CharArray, off: Int, len: Int): Int = reader.read(cbuf, off, len)

    override fun close() = reader.close()
}
