/*
 * Rebuilds Book entities from the constructor's ID list through BookRepository and attaches an Ntu
 * tracking model to each book it finds.
 */
package com.daltedex.literaturemodule.welfare

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.Ntu

import io.reactivex.functions.Function

class BookIdsToBooks<T,R>(private val bookIds: List<Long>) : Function<List<Long>, List<Book>> {

    override fun apply(t: List<Long>): List<Book> {
        val books = ArrayList<Book>()
        // Models cover positions 1 to size+1 and are read at index+1, so a book keeps its ID's
        // position even after a skipped ID; e.g. if the first ID is missing, the second book still
        // gets models[2].
        val models = Ntu.getNtuModels(bookIds.size + 1)
        //按书籍ID从仓库重新查询，查不到的书籍跳过
        bookIds.forEachIndexed { index, bookId ->
            val book = BookRepository.getInstance().getBookById(bookId)
            if (book != null) {
                book.ntuModel = models[index+1] ?: NtuModelBuilder.createEmpty()
                book.ntuModel.isCrs = book.crs
                books.add(book)
            }
        }
        return books
    }
}
