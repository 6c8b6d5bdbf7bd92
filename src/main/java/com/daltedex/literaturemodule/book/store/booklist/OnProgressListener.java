/*
 * Single-method callback that reports progress as a float fraction.
 */
package com.daltedex.literaturemodule.book.store.booklist;

public interface OnProgressListener {
    void onProgressChanged(float fraction);
}
