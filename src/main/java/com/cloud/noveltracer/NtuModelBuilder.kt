/*
 * Builds one tracking model for an entrance and layout, given as enums or as raw code strings,
 * possibly sliced from an ntu string. Callers get a builder from the Factory companion, chain the
 * with-methods, then call build, which derives the page url, the id and the source defaults. The
 * Factory also hands out NtuRequestBuilder instances and all-empty models.
 */
package com.cloud.noveltracer

import android.text.TextUtils

/**
 * NTU 构造器，通过多种方式构建一个 NTU 实例
 */
class NtuModelBuilder {
    private var index = 0
    private var readFlag = 0
    private var enabled = false
    private var modelUrl = NtuConfig.emptyValue
    private var modelId = NtuConfig.emptyValue
    private var sourcePath: String = NtuConfig.emptyValue
    private var sourceType: String = NtuConfig.emptyValue
    private var atstType: String = NtuConfig.emptyValue
    private var entrance: NtuEntrance = NtuEntrance.NONE
    private var layout: NtuLayout = NtuLayout.NONE
    private var entranceCode: String = NtuConfig.emptyValue
    private var layoutCode: String = NtuConfig.emptyValue
    private var pushId: String = NtuConfig.emptyValue
    private var route: String = NtuConfig.emptyValue
    private var extra: String = NtuConfig.emptyValue

    /**
     * build uses raw codes only when both are non-empty; otherwise it falls back to the enums,
     * which stay NONE here.
     */
    constructor(entranceString: String, layoutString: String) {
        this.entranceCode = entranceString
        this.layoutCode = layoutString
    }

    /**
     * Leaves entranceCode and layoutCode empty, so build always takes the enum branch.
     */
    constructor(entrance: NtuEntrance, layout: NtuLayout) {
        this.entrance = entrance
        this.layout = layout
    }

    companion object Factory {
        /** The factory itself, as the callers reach it (NtuModelBuilder.factory.create(...)). */
        @JvmField
        val factory: Factory = this

        fun create(entrance: NtuEntrance, layout: NtuLayout): NtuModelBuilder {
            return NtuModelBuilder(entrance, layout)
        }

        /**
         * All strings are empty, isCrs is 0 and isUploading is false, with a new instance on each
         * call.
         */
        fun createEmpty(): NtuModel {
            return NtuModel(NtuConfig.emptyValue, NtuConfig.emptyValue, NtuConfig.emptyValue, 0, NtuConfig.emptyValue
                    , NtuConfig.emptyValue, NtuConfig.emptyValue, false, NtuConfig.emptyValue
                    , NtuConfig.emptyValue
            )
        }

        /**
         * 从字符串中提取入口、布局，构建出一个 [NtuModelBuilder]
         */
        fun createFromQuery(queryNtu: String): NtuModelBuilder {
            // The slices reach the string constructor, so build uses them only if both are
            // non-empty; a string under seven characters gives empty codes, and build falls back
            // to NtuEntrance.NONE and NtuLayout.NONE.
            val entrance = extractEntrance(queryNtu)
            val layout = extractLayout(queryNtu)
            return NtuModelBuilder(entrance, layout)
        }

        /**
         * 创建一个新的请求生成工具
         */
        fun newRequest(): NtuRequestBuilder {
            return NtuRequestBuilder()
        }

        fun createBuilder(): NtuRequestBuilder = newRequest()

        fun createRequestBuilder(): NtuRequestBuilder = newRequest()

        fun createModel(): NtuModel = createEmpty()

        fun defaultModel(): NtuModel = createEmpty()

        /** A builder for the entrance and layout that an ntu code names. */
        fun newBuilder(queryNtu: String): NtuModelBuilder = createFromQuery(queryNtu)

        /** A builder for the entrance and layout of the ntu code a push or link carried. */
        fun withPushId(ntu: String): NtuModelBuilder = createFromQuery(ntu)
    }

    /**
     * 设置页码，返回用于链式调用
     */
    fun withIndex(index: Int): NtuModelBuilder {
        this.index = index
        return this
    }

    /**
     * 标记被阅读过
     */
    fun withReadFlag(): NtuModelBuilder {
        // readFlag goes into isCrs; nothing on this builder sets it back to 0.
        readFlag = 1
        return this
    }

    /**
     * 配置ID
     */
    fun withPushId(pushId: String): NtuModelBuilder {
        this.pushId = pushId
        return this
    }

    /**
     * 配置渠道
     */
    fun withRoute(route: String): NtuModelBuilder {
        this.route = route
        return this
    }

    /**
     * 构建数据实例
     */
    fun build(): NtuModel {
        // Example: a builder made with codes "ABC" and "DE" takes the else branch; one made with
        // enums, or with any empty code, takes this one.
        if (TextUtils.isEmpty(entranceCode) || TextUtils.isEmpty(layoutCode)) {
            modelUrl = buildPageUrl(entrance, layout, index)
            // A non-empty pushId replaces the generated id; createId and createIdFromCodes mix in
            // a random UUID and the current time, so two builds without a pushId get different
            // ids.
            modelId = if (!TextUtils.isEmpty(pushId)) pushId else createId(entrance, layout)
        } else {
            modelUrl = buildPageUrl(entranceCode, layoutCode, index)
            modelId = if (!TextUtils.isEmpty(pushId)) pushId else createIdFromCodes(entranceCode, layoutCode)
        }
        // sourcePath and sourceType have no setter, so these defaults always apply, keyed on the
        // entrance enum; a string-constructed builder has entrance NONE and so gets EMBEDDED and
        // TUWEN.
        if (TextUtils.isEmpty(sourcePath)) {
            sourcePath = if (entrance == NtuEntrance.PUSH) NtuConfig.pushType else NtuConfig.embeddedType
        }
        if (TextUtils.isEmpty(sourceType)) {
            sourceType = if (entrance == NtuEntrance.PUSH) {
                NtuConfig.txtType
            } else {
                NtuConfig.tuwenType
            }
        }
        return NtuModel(
                ntu = modelUrl,
                nid = modelId,
                sid = NtuConfig.emptyValue,
                isCrs = readFlag,
                sType = sourcePath,
                mType = sourceType,
                src = atstType,
                isUploading = enabled,
                route = route,
                cpkg = extra
        )
    }
}
