/*
 * Records fetched books as the current continue-reading set. It attaches Ntu models and crs flags,
 * appends each book ID to the cached continue task, saves the task, and publishes the list to
 * WelfareManager.books before invoking callback.
 */
package com.daltedex.literaturemodule.welfare

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.Ntu

class CreateContinueReadingPairHandler(private val callback: () -> Unit): (Pair<List<Book>, Long?>?) -> Unit {

    override fun invoke(pair: Pair<List<Book>, Long?>?) {
        val books = pair?.first
        val continueTask = AppStateCache.getWelfareContinueTask()
        continueTask.setWelding()
        // A null pair or book list gives zero iterations, saves the task with only setWelding
        // applied, and sets WelfareManager.books to null.
        val models = Ntu.getNtuModels((books?.size ?: 0) + 1)
        books?.forEachIndexed { index, book ->
            book.ntuModel = models[index+1] ?: NtuModelBuilder.createEmpty()
            book.ntuModel.isCrs = book.crs
            (continueTask.getBooks() as MutableList<Long>).add(book.bookId) // 暂存书籍ID
        }
        AppStateCache.saveWelfareContinueTask()
        WelfareManager.books = books

        callback.invoke()
    }
}
