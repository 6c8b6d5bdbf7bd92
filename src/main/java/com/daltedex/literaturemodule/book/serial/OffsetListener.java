/*
 * Callback interface that receives the new long offset whenever it changes.
 */
package com.daltedex.literaturemodule.book.serial;

public interface OffsetListener {

    void onOffsetChanged(long newOffset);

}
