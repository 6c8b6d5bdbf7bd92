package com.daltedex.library.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/** Unpacks downloaded zip archives. */
object ZipUtils {
    /**
     * The password as the archive takes it. The caller's value is passed on unchanged.
     */
    @JvmStatic
    fun decodePassword(password: String?): String? = password

    /**
     * Extracts every file entry of [zipPath] into [targetDir] and returns the extracted files.
     * Plain (unencrypted) entries are read whether or not a password is given; an encrypted entry
     * cannot be read here and fails with an IOException (ZipException). Entries that would land
     * outside [targetDir] are refused.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zipPath: String, targetDir: String, password: String?): List<File> {
        val dir = File(targetDir)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create $targetDir")
        val root = dir.canonicalPath + File.separator
        val out = ArrayList<File>()
        ZipFile(zipPath).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val file = File(dir, entry.name)
                if (!file.canonicalPath.startsWith(root)) throw IOException("entry outside target: ${entry.name}")
                if (entry.isDirectory) {
                    file.mkdirs()
                    continue
                }
                file.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                out.add(file)
            }
        }
        return out
    }
}
