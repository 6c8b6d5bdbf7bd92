/*
 * Returns a named subdirectory of the app's external files directory and creates it if absent.
 * Internal storage is used when external storage is unavailable.
 */
package com.daltedex.smartdialer.utils;

import android.content.Context;

import com.daltedex.smartdialer.NovelApplication;

import java.io.File;

/** App-private directories by name (e.g. "log"), created on first use. */
public class PathUtil {

    public static File getDirectory(String name) {
        Context context = NovelApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available.
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
