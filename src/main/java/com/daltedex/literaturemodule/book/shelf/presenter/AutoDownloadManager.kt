/*
 * Downloads queued books one at a time. addPendingBook adds a book once, then runs processNext
 * when the main thread next goes idle, or at once before Android M; processNext takes the head of
 * the queue only when the isDownloading flag is free, and autoDownloadBook either skips the book
 * or starts a download with this object as listener. Callbacks advance the queue: success reports
 * an event and frees the flag three seconds later, a failure retries the book once, and an empty
 * queue removes the listener.
 */
package com.daltedex.literaturemodule.book.shelf.presenter

import android.os.Build
import android.os.Looper
import android.os.MessageQueue
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book

object AutoDownloadManager : BookRepository.BookDownloadListener {
    private val pendingBooks = arrayListOf<Book>()
    private val lock = Object()
    @Volatile
    private var isDownloading : Boolean = false
    private var lastBookId : Long = 0L
    // 主线程空闲时处理队列中的下一本书
    private val idleProcessor = MessageQueue.IdleHandler {
        processNext()
        // Returning false removes the handler after this run, so each registration is a one-shot
        // pass.
        false
    }
    private fun registerIdleHandler() {
        // Looper.getQueue needs API 23, so older devices run processNext directly on the calling
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper.getMainLooper().queue.addIdleHandler(
                    idleProcessor
            )
        } else {
            processNext()
        }
    }

    private fun downloadBookById(bookId: Long) {
        BookRepository.getInstance().getBookById(bookId)?.let { book ->
            autoDownloadBook(book)
        } ?: run {
            isDownloading = false
            processNext()
        }
    }

    override fun onDownloadSuccess(bookId: Long) {
        // 3秒后重置下载状态并继续处理队列
        BackgroundExecutor.executeDelayed(
                ResetDownloadTask, 3_000L, BackgroundExecutor.ThreadType.NETWORK)
        val book = BookRepository.getInstance().getBookById(bookId)
        if (book != null) {
            val cp = if (book.copyright_owner.isNullOrBlank() == true) {""} else {book.copyright_owner!!}
            EventReporter.reportPath("path_read", hashMapOf("key_auto_download_book" to "download_success",
                    "book_id" to book.bookId,
                    "cp_name" to cp))
        }

    }

    override fun onDownloadStart(bookId: Long) {
    }

    override fun onDownloadProgress(bookId: Long, progress: String) {
    }

    override fun onDownloadError(bookId: Long) {
        // lastBookId holds the last failed id: a first error re-reads the book and tries again, a
        // second error in a row for it gives up and moves on, and the reset to 0 lets that book be
        // retried later.
        if (bookId != lastBookId) {
            lastBookId = bookId
            downloadBookById(bookId)
        } else {
            lastBookId = 0L
            isDownloading = false
            processNext()
        }
    }

    fun addPendingBook(book: Book) {
        synchronized(lock) {
            if (!pendingBooks.contains(book)) {
                pendingBooks.add(book)
            }
        }
        registerIdleHandler()
    }
    private object ResetDownloadTask : Runnable {
        override fun run() {
            isDownloading = false
            processNext()
        }
    }

    private fun autoDownloadBook(book: Book) {
        if (book.isAutoDownload != 1 && book.bookDBExtra?.isAutoDownload != 1) {
            isDownloading = false
            processNext()
            return
        }
        if (!book.hasDownLoad) {
            // The queued Book may be an older copy, so the stored one is re-read; if that copy is
            // already downloaded, nothing starts.
            val newBook = BookRepository.getInstance().getBookById(book.bookId)
            if (newBook!=null&& newBook.hasDownLoad) {
                isDownloading = false
                processNext()
            } else {
                val cp = if (book.copyright_owner.isNullOrBlank()) "" else book.copyright_owner!!
                EventReporter.reportPath("path_read",
                        hashMapOf("key_auto_download_book" to "download",
                                "book_id" to book.bookId,
                                "cp_name" to cp))
                BookRepository.getInstance().downloadBook(book.bookId, this)
            }
        } else {
            isDownloading = false
            processNext()
        }
    }

    private fun processNext() {
        synchronized(lock) {
            // Only one caller gets past this gate; paths that finish a book clear the flag before
            // calling processNext again.
            if (isDownloading) return
            isDownloading = true
        }

        var book: Book? = null
        synchronized(lock) {
            if (pendingBooks.size > 0) {
                book = pendingBooks.removeAt(0)
            } else {
                isDownloading = false
                BookRepository.getInstance().removeDownloadListener(this)
                return
            }
        }

        book?.let { autoDownloadBook(it) }
    }



}
