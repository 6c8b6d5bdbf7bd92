/*
 * Turns a search-select response into the book list for the rank view, as an RxJava map step. When
 * EzUtil.isNewCampEligible() is true and the current book has lastReadTime of zero or less, the
 * server list is replaced by a one-item list built from that book's title and id.
 */
package com.daltedex.literaturemodule.book.store.flow.model

import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.store.flow.model2.SearchSelectBean
import com.daltedex.literaturemodule.book.store.flow.model2.StoreSearchSelectResponse
import io.reactivex.functions.Function

object StoreFlowMapper : Function<JLHttpBaseResBean<StoreSearchSelectResponse>, List<SearchSelectBean>?> {
    override fun apply(response: JLHttpBaseResBean<StoreSearchSelectResponse>): List<SearchSelectBean>? {
        // Null when data or books is missing; the override below can still turn that into a
        // one-item list.
        var responseBooks = response.data?.books
        if (EzUtil.isNewCampEligible()) {
            val book = BookRepository.getInstance().getCurrentBook()
            if (null != book && book.lastReadTime <= 0) {
                // The current book replaces the list while it has not been read yet
                responseBooks = arrayListOf(SearchSelectBean(book.bookTitle, book.bookId))
            }
        }
        return responseBooks
    }
}
