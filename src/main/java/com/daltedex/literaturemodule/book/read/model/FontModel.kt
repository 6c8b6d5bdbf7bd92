/*
 * Fetches the reader's available fonts through BookService with the current token and maps the
 * result through HttpResultFunc into RespFonts.
 */
package com.daltedex.literaturemodule.book.read.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.literaturemodule.book.read.contract.ReadFontsModel
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts
import com.daltedex.literaturemodule.data.net.service.BookService
import io.reactivex.Observable

class FontModel : BaseModel(), ReadFontsModel {

    private val service: BookService =
        RetrofitClient.mRetrofit.create(BookService::class.java)


    override fun fetchFonts(): Observable<RespFonts> {
        // A one-element array holding "fonts" is passed as the request argument, and a new array
        // is built on every call.
        return service.fetchFontData(AccountUtil.getToken(), arrayOf("fonts")).map(HttpResultFunc())
    }

}
