/*
 * Checks that CacheRecordStore keeps a url-to-path record through CachedImageContentProvider: put
 * stores the file's absolute path under the url, get returns it, and after remove get returns
 * null.
 */
package com.gardavio.android.armada.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** An ad image written to disk is recorded through the image cache provider and found again by url. */
@RunWith(RobolectricTestRunner.class)
public class CacheRecordStoreTest {

    @Test
    public void recordsCachedImagePath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is created under the authority built from the package name, so the store's
        // calls reach this instance.
        Robolectric.buildContentProvider(CachedImageContentProvider.class)
                .create(context.getPackageName() + ".com.gardavio.android.armada.cache.image");
        File image = new File(context.getCacheDir(), "ad1.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Only the path is read back, so the file's contents are arbitrary.
            out.write(new byte[] {1, 2, 3});
        }

        CacheRecordStore store = new CacheRecordStore(context);
        store.put("http://127.0.0.1/ad1.png", image.getAbsolutePath());

        assertEquals(image.getAbsolutePath(), store.get("http://127.0.0.1/ad1.png"));
        store.remove("http://127.0.0.1/ad1.png");
        assertNull(store.get("http://127.0.0.1/ad1.png"));
    }
}
