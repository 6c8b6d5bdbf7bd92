/*
 * Loads the store's choice page data for the current user. It calls fetchChoice with the auth
 * token and an empty second argument, then maps the response through ResultFunc into a ChoiceBean.
 */
package com.daltedex.literaturemodule.book.store.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.core.net.RetrofitHolder
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.literaturemodule.book.store.contract.ChoiceModel as IChoiceModel
import com.daltedex.literaturemodule.book.store.service.StoreService
import com.daltedex.literaturemodule.data.net.module.choice.ChoiceBean

class ChoiceModel : BaseModel(), IChoiceModel {
    private val service = RetrofitHolder.mRetrofit.create(StoreService::class.java)

    override fun loadChoice() =
            service.fetchChoice(AccountUtil.getAuthToken(), "")
                    .map(ResultFunc<ChoiceBean>())


}
