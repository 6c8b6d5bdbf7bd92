/*
 * Plain label value with a type number and colour and text strings; only bgColor can be changed
 * after creation.
 */
package com.daltedex.literaturemodule.book.store.model

data class StyledBookLabel(
        val type: Int = 0,//类型
        var bgColor: String = "",//背景色
        val text: String = "",//文字
        val textColor: String = ""//文字颜色
) {
    /**
     * The output uses the name BookLabel, not the class name.
     */
    override fun toString(): String =
            "BookLabel(type=$type, bgColor=$bgColor, text=$text, textColor=$textColor)"
}
