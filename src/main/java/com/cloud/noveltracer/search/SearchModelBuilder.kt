package com.cloud.noveltracer.search

/** Builds a search event (newer naming): create(action, scene), keyword, rank and referrer. */
class SearchModelBuilder private constructor(private val action: String, private val scene: String) {
    private var keyword = ""
    private var position = 0
    private var referrer = ""

    fun setKeyword(keyword: String) = apply { this.keyword = keyword }
    fun setPosition(position: Int) = apply { this.position = position }
    fun setReferrer(referrer: String) = apply { this.referrer = referrer }

    fun build(): NtuSearchModel = NtuSearchModel(action, scene).also {
        it.key = keyword
        it.rank = position
        it.src = referrer
    }

    companion object {
        fun create(action: String, scene: String) = SearchModelBuilder(action, scene)

        /** Marks a model as the given action/scene before it is recorded. */
        fun report(model: NtuSearchModel, action: String, scene: String) {
            model.action = action
            model.type = scene
        }
    }
}
