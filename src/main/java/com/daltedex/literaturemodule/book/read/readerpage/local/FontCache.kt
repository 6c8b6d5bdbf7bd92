/*
 * Loads typefaces from font files in the app's private "font" folder and keeps each one that loads
 * in an in-memory map keyed by file name, so later lookups for that name skip the file. One lazily
 * created instance is shared through getInstance.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.graphics.Typeface
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.FileUtils

class FontCache {

    val fontDir = AppMaster.getInstance().mainAppContext.filesDir.absolutePath + "/font/"

    private val typefaces: HashMap<String, Typeface> = HashMap()

    fun getTypeface(fontName: String?): Typeface {
        // A null or empty name gets Typeface.DEFAULT and is never stored in the map.
        if (fontName.isNullOrEmpty()) return Typeface.DEFAULT
        return typefaces[fontName]
            ?: try {
                val face = Typeface.createFromFile(fontDir + fontName)
                typefaces[fontName] = face
                face
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
    }

    fun hasFont(fontName: String): Boolean{
        return FileUtils.isFileExist(fontDir + fontName)
    }

    companion object {
        private var instance: FontCache? = null

        @Synchronized
        fun getInstance(): FontCache = ensureInstance()!!

        private fun ensureInstance(): FontCache? {

            if (instance == null) {
                instance =
                    FontCache()
            }

            return instance
        }
    }
}
