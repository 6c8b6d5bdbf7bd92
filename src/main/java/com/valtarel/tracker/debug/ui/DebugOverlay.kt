/*
 * Builds and holds one debug overlay for the process: a caller fills a Builder with modules,
 * passes it to attachConfig on the singleton, and then calls show. Modules are deduplicated by
 * name, and style values are packed into the built aspect.
 */
package com.valtarel.tracker.debug.ui

import android.content.Context
import android.graphics.Color
import app.module.base.BaseModule

/**
 * 调试界面入口：通过 [Builder] 注册功能模块，构建后调用 [show] 显示
 */
class DebugOverlay private constructor() {

    /**
     * Stays null until attachConfig is given a non-null builder, and until then show does nothing.
     */
    private var overlay: DebugActivityAspect? = null

    companion object factory {
        /**
         * Holder is initialised on first access, so every call returns the same lazily created
         * instance.
         */
        fun getInstance() = Holder.instance
    }

    fun attachConfig(builder: Builder?) {
        // A null builder clears any previously attached overlay.
        overlay = builder?.build()
    }

    fun show() {
        overlay?.show()
    }

    private object Holder {
        val instance = DebugOverlay()
    }

    class Builder(application: Context) {
        private val context: Context = application
        private val modules = mutableListOf<BaseModule<*>>()
        private var color: Int = Color.parseColor("#FF0000")
        private var maxItems: Int = 200
        private var itemSize: Int = 10
        private var enabled: Boolean = true

        /** 同名模块（忽略大小写）只添加一次 */
        fun addModule(module: BaseModule<*>): Builder {
            if (modules.find { it.getModuleName().equals(module.getModuleName(), true) } == null)
                modules.add(module)
            return this
        }

        fun build() = DebugActivityAspect(
            context,
            modules.toList(),
            DebugActivityAspect.Style(color, maxItems, itemSize, enabled)
        )
    }
}
