/*
 * Callbacks for each page's animation ending or being aborted, supplying a Bitmap for an image on
 * a page, and getting or requesting a View by string key.
 */
package com.dalmeria.readerlib.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.dalmeria.readerlib.model.ImageData;
import com.dalmeria.readerlib.model.PageData;

public interface ReaderAdListener {
    void animAbort(PageData pageData);

    void animEnd(PageData pageData);

    Bitmap getBitmap(ImageData imageData, PageData pageData);

    View getView(String str);

    void onRequestView(String str);
}
