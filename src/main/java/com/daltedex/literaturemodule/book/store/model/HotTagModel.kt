/*
 * Loads the books for one hot tag through the secondary store service. The tag id and current auth
 * token go in as named arguments, and the response is mapped through ResultFunc into a
 * HotTagResult.
 */
package com.daltedex.literaturemodule.book.store.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.core.net.RetrofitHolder
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.literaturemodule.book.store.contract.HotTagModel as IHotTagModel
import com.daltedex.literaturemodule.book.store.service.StoreSecondaryService
import com.daltedex.literaturemodule.data.net.module.hottag.HotTagResult

class HotTagModel : BaseModel(), IHotTagModel {

    private var service =
            RetrofitHolder.mRetrofit.create(StoreSecondaryService::class.java)

    override fun loadHotTags(tagId: Int) = service.fetchBooksByTagIds(token = AccountUtil.getAuthToken(), tagId = tagId).map(ResultFunc<HotTagResult>())
}
