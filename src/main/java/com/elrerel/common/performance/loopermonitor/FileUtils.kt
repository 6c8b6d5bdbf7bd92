/*
 * Small file helpers that swallow I/O errors: they delete a file if it is present, read a file's
 * first line, and overwrite a file with a string.
 */
package com.elrerel.common.performance.loopermonitor

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter

object FileUtils {
    /**
     * Delete the file
     */
    fun deleteFile(file: File?) {
        // The Boolean result of delete() is ignored, so a failed delete goes unnoticed.
        if (file != null && file.exists()) {
            file.delete()
        }
    }

    /**
     * 读取文件的第一行数据
     */
    fun readFirstLine(fileAbsolutePath: String): String? {
        var reader: BufferedReader? = null
        var fileReader: FileReader? = null
        val file = File(fileAbsolutePath)
        // Missing paths and directories both return null without opening anything.
        if (!file.exists()) {
            return null
        }
        if (!file.isFile) {
            return null
        }
        try {
            fileReader = FileReader(file)
            reader = BufferedReader(fileReader)
            // readLine gives null for an empty file, which is the same result as a missing file or
            // an I/O error.
            return reader.readLine()
        } catch (e: IOException) {
            // ignore
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped FileReader, so the second
                // close matters only when the BufferedReader was never created.
                reader?.close()
            } catch (e: IOException) {
            }
            try {
                fileReader?.close()
            } catch (e: IOException) {
            }
        }
        return null
    }

    /**
     * 写入文件
     */
    fun writeFile(filePath: String, content: String) {
        var writer: BufferedWriter? = null
        try {
            // FileOutputStream truncates an existing file, and this writer uses the platform
            // default charset.
            writer = BufferedWriter(OutputStreamWriter(FileOutputStream(filePath)))
            writer.write(content)
        } catch (e: IOException) {
            // ignore
        } finally {
            try {
                // close() flushes the buffer, so the content reaches the file only at this point.
                writer?.close()
            } catch (e: IOException) {
                // ignore
            }
        }
    }
}
