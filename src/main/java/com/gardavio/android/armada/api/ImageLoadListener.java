/*
 * Called back once an image has loaded.
 */
package com.gardavio.android.armada.api;

public interface ImageLoadListener {

    void onImageLoaded();
}
