package com.daltedex.literaturemodule.book.store.v2

import android.content.Context
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

/**
 * The app's tab navigator: a CommonNavigator whose titles keep their own widths and scroll
 * horizontally (no adjust mode), used by the store tabs and the tag/playlist dialogs.
 */
open class CustomCommonNavigator(context: Context?) : CommonNavigator(context) {
    init {
        isAdjustMode = false
    }
}
