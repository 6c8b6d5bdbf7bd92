/*
 * Attaches an NtuModel to each book in the new-book half of a fetched pair. It builds one request
 * from the result's ntu query, with one page position per book.
 */
package com.daltedex.literaturemodule.welfare

import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuManager
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import io.reactivex.functions.Consumer
import kotlin.Pair

object FetchedBooksNtuAssigner : Consumer<Pair<WelfareCenterResult, WelfareBookResult>> {
    override fun accept(t: Pair<WelfareCenterResult, WelfareBookResult>) {
        val welfareNewBookResult = t.second
        val ntuRequest = NtuManager.buildRequest()
        ntuRequest.withQuery(welfareNewBookResult.ntu ?: "")
        // Positions start at 1, so for three books the range call receives 1 and 4.
        ntuRequest.addPageRange(1, (welfareNewBookResult.books?.size ?: 0) +1)
        val ntus: HashMap<Int, NtuModel> = ntuRequest.buildModels()
        welfareNewBookResult.books?.forEachIndexed { index, book ->
            book.ntuModel = ntus[index + 1] ?: NtuManager.build()
            book.ntuModel.isCrs = book.crs
        }
    }
}
