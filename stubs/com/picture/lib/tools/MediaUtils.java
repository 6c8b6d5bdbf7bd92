// Stand-in for the PictureSelector 2.x pieces the app imports under com.picture.lib (a repackaged
// copy of com.luck.picture.lib), which Maven Central does not serve.
package com.picture.lib.tools;

import android.graphics.BitmapFactory;

import com.picture.lib.entity.LocalMedia;

public final class MediaUtils {
    private MediaUtils() {
    }

    /**
     * A long picture is more than three times as tall as it is wide. An unknown size is read
     * from the file's header; a picture whose size cannot be found is not long.
     */
    public static boolean isLongImg(LocalMedia media) {
        if (media == null) {
            return false;
        }
        int width = media.getWidth();
        int height = media.getHeight();
        if ((width <= 0 || height <= 0) && media.getPath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(media.getPath(), options);
            width = options.outWidth;
            height = options.outHeight;
        }
        return width > 0 && height > width * 3;
    }
}
