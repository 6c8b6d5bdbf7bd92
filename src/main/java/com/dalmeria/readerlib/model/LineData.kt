/*
 * A positioned text line with its string and optional per-character layout data.
 */
package com.dalmeria.readerlib.model

import java.util.ArrayList

class LineData(position: DataPosition, content: String) : ContentData(position) {
    var charsData: ArrayList<CharData>? = null
    var mContent = content
}
