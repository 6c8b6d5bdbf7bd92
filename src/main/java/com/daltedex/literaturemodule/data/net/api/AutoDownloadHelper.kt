/*
 * Copies the auto-download flag from a passed book onto the stored book with the same id,
 * including its extra-detail record, and saves it.
 */
package com.daltedex.literaturemodule.data.net.api

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book

object AutoDownloadHelper {
    fun updateAutoDownload(bean: Book):Book{
        BookRepository.getInstance().getBookById(bean.bookId)?.let {
            it.isAutoDownload = bean.isAutoDownload
            it.bookDBExtra?.let {bdet ->
                bdet.isAutoDownload = bean.isAutoDownload
            }
            BookRepository.getInstance().updateBookStatus(it)

        }
        // The input is returned as given, even when no stored book matched its id.
        return bean
    }
}
