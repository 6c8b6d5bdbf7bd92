package com.daltedex.library.utils

import java.io.File
import java.security.MessageDigest

/** File helpers of the reader's local store (chapter texts, zips, fonts). Paths are plain strings. */
object FileUtils {

    @JvmStatic
    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    @JvmStatic
    fun isFileExist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile

    @JvmStatic
    fun getFileName(path: String): String = File(path).name

    /** The file's text (UTF-8), or "" when it cannot be read. */
    @JvmStatic
    fun readFileContent(path: String): String =
        try { File(path).readText(Charsets.UTF_8) } catch (e: Exception) { "" }

    /** Writes [content] to [dir]/[name], creating the folder; false when it could not be written. */
    @JvmStatic
    fun writeFile(content: String?, dir: String, name: String): Boolean =
        try {
            val folder = File(dir)
            if (!folder.exists()) folder.mkdirs()
            File(folder, name).writeText(content ?: "", Charsets.UTF_8)
            true
        } catch (e: Exception) {
            false
        }

    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        return file.isFile && file.delete()
    }

    @JvmStatic
    fun deleteDir(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val dir = File(path)
        return dir.exists() && dir.deleteRecursively()
    }

    /** Moves [from] to [to], replacing what is there; copies and deletes when a rename is refused. */
    @JvmStatic
    fun moveFile(from: String, to: String): Boolean {
        val src = File(from)
        if (!src.exists()) return false
        val dst = File(to)
        dst.parentFile?.mkdirs()
        if (dst.exists()) dst.delete()
        if (src.renameTo(dst)) return true
        return try {
            src.copyTo(dst, overwrite = true)
            src.delete()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    @JvmStatic
    fun getMd5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
