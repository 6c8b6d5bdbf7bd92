package com.daltedex.literaturemodule.book.share.helper

import android.content.ClipboardManager
import android.content.Context
import com.daltedex.library.app.AppMaster
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sharing a book from the reader by "copy link": the book's share link is on the clipboard. */
@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {

    @Test
    fun copiedShareLinkIsOnTheClipboard() {
        val app = RuntimeEnvironment.getApplication()
        AppMaster.init(app)
        ShareHelper.copyToClipboard(app, "https://share.example/book/1001")

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://share.example/book/1001", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
