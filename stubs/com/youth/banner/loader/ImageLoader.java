// Stand-in for youth Banner 1.4 (com.youth.banner), which Maven Central does not serve (1.4 was on
// JCenter only; the 2.x on Central is a different API). Names made of one letter or ending in _2
// are the shortened names the app's callers use.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/** An image loader whose pages are plain ImageViews; subclasses load the image into them. */
public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {
    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
