package com.cloud.noveltracer.search

/** Builds a search event: create(action, type), then keyword, rank and the tag of its source. */
class NtuSearchBuilder private constructor(private val action: String, private val type: String) {
    private var content = ""
    private var position = 0
    private var tag = ""

    fun setContent(content: String) = apply { this.content = content }
    fun setPosition(position: Int) = apply { this.position = position }
    fun setTag(tag: String) = apply { this.tag = tag }

    fun build(): NtuSearchModel = NtuSearchModel(action, type).also {
        it.key = content
        it.rank = position
        it.src = tag
    }

    companion object {
        fun create(action: String, type: String) = NtuSearchBuilder(action, type)

        /** Marks a model as the given action/source before it is recorded. */
        fun report(model: NtuSearchModel, action: String, source: String) {
            model.action = action
            model.src = source
        }
    }
}
