/*
 * Maps a recommendation response to its book list, first asking NtuModelBuilder for tracking
 * models for the given nid with a fixed entrance and layout, then giving each book its model and
 * crs flag.
 */
package com.daltedex.literaturemodule.book.shelf.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import io.reactivex.functions.Function

class NtuMapper (private val nid: String) : Function<RecommendBooksResult,List<Book>>{

    override fun apply(t: RecommendBooksResult): List<Book> {
        val builder = NtuModelBuilder.newRequest()
        builder.withEntranceAndLayout(NtuEntrance.READ_FINISH, NtuLayout.VERTICAL_3)
        builder.addPageRange(1, t.books!!.size + 1)
        builder.withPushId(nid)
        val modelMap = builder.buildModels()

        t.books?.forEachIndexed { index,book ->
            // 设置模型
            (modelMap[index + 1] ?: NtuModelBuilder.createEmpty()).let {
                book.ntuModel = it
            }
            // 设置crs
            book.ntuModel.isCrs = book.crs

        }
        return t.books
    }

}
