/*
 * Base for page content items, holding a position and a page index.
 */
package com.dalmeria.readerlib.model

open class ContentData(var position: DataPosition) {
    var pageIndex = -1
}
