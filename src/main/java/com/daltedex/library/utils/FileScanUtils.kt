/*
 * Reads a text file line by line and turns on GlobalConfig's test mode once any line contains a
 * fixed Base64-encoded marker. Read errors are printed and otherwise ignored.
 */
package com.daltedex.library.utils

import android.util.Base64
import com.daltedex.library.core2.GlobalConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object FileScanUtils {
    fun scanFileForMarker(filePath: String) {
        val file = File(filePath)
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            var line: String? = reader.readLine()
            while (line != null) {
                // 在这里处理逐行读取的内容，例如检查标记
                if (line.contains(String(Base64.decode("bGlibXRob29r".toByteArray(), Base64.DEFAULT)))) {
                    // 找到标记后的操作
                    GlobalConfig.instance.isTestMode = true
                    // Scanning stops at the first match, so later lines are not read.
                    break
                }
                line = reader.readLine()
            }
            reader.close()
        } catch (e: IOException) {
            // 处理文件读取失败的情况
            e.printStackTrace()
        } finally {
            try {
                // On the normal path the reader is already closed; this second close covers the
                // exception path, and any IOException it throws is swallowed.
                reader?.close()
            } catch (e: IOException) {
            }
        }
    }
}
