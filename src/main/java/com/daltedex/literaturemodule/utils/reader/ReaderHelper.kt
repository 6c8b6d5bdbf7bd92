package com.daltedex.literaturemodule.utils.reader

import com.daltedex.library.core2.DeviceInfoHolder
import java.io.File

/**
 * Started once in the main process: prepares the reader's book storage (files/book with its
 * download and unzip folders, the layout BookRepository reads) off the main thread.
 */
object ReaderHelper {
    @Volatile
    private var started = false

    @JvmStatic
    fun start() {
        if (started) return
        started = true
        val filesDir = DeviceInfoHolder.getInstance().context?.filesDir ?: return
        Thread({
            val bookDir = File(filesDir, "book")
            File(bookDir, "download").mkdirs()
            File(bookDir, "unzip").mkdirs()
        }, "reader-start").start()
    }
}
