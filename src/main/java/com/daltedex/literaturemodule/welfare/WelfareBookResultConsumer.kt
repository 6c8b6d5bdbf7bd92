/*
 * Attaches tracking models to a fetched result's books in place. It builds models from the
 * result's ntu query for pages 1 to size+1, then gives book i the model at i+1, or an empty one,
 * and copies crs. Null books do nothing.
 */
package com.daltedex.literaturemodule.welfare

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult

import io.reactivex.functions.Consumer

object WelfareBookResultConsumer : Consumer<WelfareBookResult> {

    override fun accept(result: WelfareBookResult) {
        val builder = NtuModelBuilder.newRequest()
        builder.withQuery(result.ntu ?: "")
        val books = result.books
        builder.addPageRange(1,(books?.size ?: 0) +1)
        val models  = builder.buildModels()
        books?.forEachIndexed { index, book ->
            book.ntuModel = models[index+1] ?: NtuModelBuilder.createEmpty()
            book.ntuModel.isCrs = book.crs
        }
    }
}
