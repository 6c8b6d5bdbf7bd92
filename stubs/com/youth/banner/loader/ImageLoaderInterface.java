// Stand-in for youth Banner 1.4 (com.youth.banner), which Maven Central does not serve (1.4 was on
// JCenter only; the 2.x on Central is a different API). Names made of one letter or ending in _2
// are the shortened names the app's callers use.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

/** Makes the view of one page and shows an image (url, file, resource, ...) in it. */
public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T view);

    T createImageView(Context context);
}
