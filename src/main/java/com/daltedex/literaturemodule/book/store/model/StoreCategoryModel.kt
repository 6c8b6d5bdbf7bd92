/*
 * Requests one page of books for a category tag. The tag, the word-count, finished and sort
 * filters and the page position are passed straight through, api_version is fixed to "v1", and an
 * extra JSON gender parameter is derived from the channel id. The response is mapped through
 * ResultFunc into a StoreCategoryResult.
 */
package com.daltedex.literaturemodule.book.store.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.core.net.RetrofitHolder
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.literaturemodule.book.store.contract.StoreCategoryModel as IStoreCategoryModel
import com.daltedex.literaturemodule.book.store.service.StoreSecondaryService
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult
import org.json.JSONObject

class StoreCategoryModel : BaseModel(), IStoreCategoryModel {

    private val service =
            RetrofitHolder.mRetrofit.create(StoreSecondaryService::class.java)

    /**
     * The channel id is used twice: once as its own query value and once to build the extra gender
     * parameter, so a null channelId yields a null extra.
     */
    override fun loadCategory(channelId: Int?, tagId: Int, page: Int, pageSize: Int,
                              wordsNum: Int, finished: Int, sortId: Int) =
            service.searchBookInfoByTag(token = AccountUtil.getAuthToken(), channelId = channelId, tagId = tagId,
                    book_word_num = wordsNum, book_finished = finished, sort_title = sortId,
                    page_num = page,
                    page_size = pageSize,
                    api_version = "v1",
                    extra = buildGenderParam(channelId))
                    .map(ResultFunc<StoreCategoryResult>())

    /**
     * 按频道生成性别参数：102 对应 gender 0，103 对应 gender 1，其余为 null
     */
    private fun buildGenderParam(tag: Int?): String? {
        // For example, channel 102 gives the string {"gender":0}, while 101 or null gives null, so
        // no gender filter is built.
        val channelParams: String? = when (tag) {
            102 -> {
                JSONObject().put("gender", 0).toString()
            }
            103 -> {
                JSONObject().put("gender", 1).toString()
            }
            else -> null
        }
        return channelParams
    }


}
