/*
 * A ViewData subclass that sets its tag from the constructor argument.
 */
package com.dalmeria.readerlib.model

class ParagraphCommonData(position: DataPosition, width: Int, height: Int, TAG: String): ViewData(position,width,height) {

    init {
        this.tag = TAG
    }

}
