/*
 * Extension checks that classify a reader page by the tag on its first line.
 */
package com.daltedex.literaturemodule.commercial.util

import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ViewData

/**
 * Null pages, pages that are not full screen and pages with null lines all give false.
 */
fun PageData?.isFullScreenCover() = this != null && fullScreen && (lines?.first() as? ImageData)?.tag == "cover"

fun PageData?.isVirtualSerial() = this != null && fullScreen && (lines?.first() as? ViewData)?.tag == "VIRTUAL_SERIAL"
