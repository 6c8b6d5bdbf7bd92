/*
 * Builds a map from page number to tracking model for a range of pages that share one entrance,
 * layout and id. Callers set the entrance and layout as enums, may override them with codes sliced
 * from an ntu string via withQuery, add page ranges, then call buildModels. buildModels fixes one
 * id for the whole batch, and putModel builds each page's url.
 */
package com.cloud.noveltracer

import android.text.TextUtils

/**
 * NTU请求构建器，用于链式调用生成NTU数据
 */
class NtuRequestBuilder {
    private var sourceType: Int = 0
    private var enabled: Boolean = false
    private var entrance: NtuEntrance = NtuEntrance.NONE
    private var layout: NtuLayout = NtuLayout.NONE
    private var queryEntrance: String = ""
    private var queryLayout: String = ""
    private var pages: ArrayList<Int> = arrayListOf()
    private var entranceCode: String = ""
    private var layoutCode: String = ""
    private var pushId: String = ""

    /**
     * 配置入口与布局
     */
    fun withEntranceAndLayout(entrance: NtuEntrance, layout: NtuLayout): NtuRequestBuilder {
        this.entrance = entrance
        this.layout = layout
        return this
    }

    /**
     * 配置ID
     */
    fun withPushId(pushId: String): NtuRequestBuilder {
        this.pushId = pushId
        return this
    }

    /**
     * 从字符串中补充入口、布局等信息
     */
    fun withQuery(queryNtu: String): NtuRequestBuilder {
        queryEntrance = extractEntrance(queryNtu)
        queryLayout = extractLayout(queryNtu)
        return this
    }

    /**
     * 添加页码，生成时用于拼接URL
     */
    fun addPageRange(startIncluded: Int, endExcluded: Int): NtuRequestBuilder {
        // 0-10 0~9 10
        if (startIncluded >= 0 && endExcluded >= 0) {
            // Example: addPageRange(0, 10) adds pages 0 through 9; a negative bound adds nothing,
            // and so does start >= end. Repeated ranges add duplicates, which buildModels writes
            // to the same map key.
            for (p in startIncluded until endExcluded) {
                pages.add(p)
            }
        }
        return this
    }

    /**
     * 构建生成好的数据实例
     */
    fun buildModels(): HashMap<Int, NtuModel> {

        // entranceCode and layoutCode have no setters, so the first call fills them from the
        // entrance enum and later calls keep those values.
        if (TextUtils.isEmpty(entranceCode)) {
            entranceCode = if (entrance == NtuEntrance.PUSH) {
                NtuConfig.pushType
            } else {
                NtuConfig.embeddedType
            }
        }
        if (TextUtils.isEmpty(layoutCode)) {
            layoutCode = if (entrance == NtuEntrance.PUSH) {
                NtuConfig.txtType
            } else {
                NtuConfig.tuwenType
            }
        }
        val ntuId: String
        // Query codes win only when both were extracted; a pushId, if set, replaces the generated
        // id either way.
        if (!TextUtils.isEmpty(queryEntrance) && !TextUtils.isEmpty(queryLayout)) {
            ntuId = if (!TextUtils.isEmpty(pushId)) pushId else createIdFromCodes(queryEntrance, queryLayout)
        } else {
            ntuId = if (!TextUtils.isEmpty(pushId)) pushId else createId(entrance, layout)
        }
        val request = HashMap<Int, NtuModel>()
        // With no pages added, the returned map is empty.
        if (pages.isNotEmpty()) {
            for (p in pages) {
                putModel(p, ntuId, request)
            }
        }
        return request
    }


    private fun putModel(i: Int, ntuId: String, request: HashMap<Int, NtuModel>) {
        val ntuUrl: String
        if (!TextUtils.isEmpty(queryEntrance)
            && !TextUtils.isEmpty(queryLayout)
        ) {
            ntuUrl = buildPageUrl(queryEntrance, queryLayout, i)
        } else {
            ntuUrl = buildPageUrl(entrance, layout, i)
        }

        request[i] = NtuModel(
            ntu = ntuUrl,
            nid = ntuId,
            sid = NtuConfig.emptyValue,
            isCrs = sourceType,
            sType = entranceCode,
            mType = layoutCode,
            isUploading = enabled
        )
    }
}
