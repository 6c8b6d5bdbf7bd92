/*
 * Abstract base for the parts drawn on a reader page: each keeps the context, config and theme,
 * prepares paints in init() and draws in onDraw().
 */
package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Canvas
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.page.PageProperty

/**
 * 基本组件
 */
abstract class BaseComponent(protected var mContext: Context, protected var mReadConfig: ReadConfig, protected var mReadTheme: ReadTheme) {
    /**
     * Has to be set through setPageProperty before onDraw, or access throws.
     */
    protected lateinit var mPageProperty: PageProperty
    protected var isWestern = false
    abstract fun init()
    abstract fun onDraw(canvas: Canvas)
    abstract fun setPageProperty(pagePencilProperty: PageProperty)
    abstract fun setReadConfig(readConfig: ReadConfig)
    abstract fun setReadTheme(readTheme: ReadTheme)
    open fun setReadLanguage(isWestern: Boolean) {}

}
