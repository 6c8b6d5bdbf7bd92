/*
 * Replaces the DBHandler singleton with one whose store is a fresh ObjectBox in-memory store, so
 * repository calls in shelf tests run without the native database. useMemoryStore first gives
 * DeviceInfoHolder the Robolectric application as its Context. It then creates the handler through
 * Unsafe, fills in its store and both DAOs on that one store, and writes an initialized Lazy into
 * the static delegate field. Calling it before each test starts each test on an empty store.
 */
package com.daltedex.literaturemodule.book.shelf;

import android.content.Context;

import com.daltedex.library.core2.DefaultDeviceInfoProvider;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.literaturemodule.data.db.BookChapterDao;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.data.db.ShortsDao;
import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import io.objectbox.BoxStore;
import io.objectbox.MemoryBoxStore;
import kotlin.LazyKt;
import sun.misc.Unsafe;

/**
 * Puts the app's database (DBHandler) on the in-memory store double for one test, as
 * BookRepositoryShelfTest does: the handler's private constructor would open the native store.
 */
public final class ShelfDb {
    private ShelfDb() {
    }

    public static void useMemoryStore() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        DeviceInfoHolder.getInstance().setProvider(new DefaultDeviceInfoProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        });
        Field uf = Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Unsafe unsafe = (Unsafe) uf.get(null);
        BoxStore store = MemoryBoxStore.create(LiteratureObjectBoxModel.createModel());
        // No constructor runs, so the store field and both DAO fields must be set before the
        // handler is used.
        DBHandler handler = (DBHandler) unsafe.allocateInstance(DBHandler.class);
        set(handler, "store", store);
        set(handler, "bookChapterDao", new BookChapterDao(store));
        set(handler, "shortsDao", new ShortsDao(store));
        Field lazy = DBHandler.class.getDeclaredField("instance$delegate");
        // putObject writes the static final delegate field directly, which Field.set would refuse.
        unsafe.putObject(unsafe.staticFieldBase(lazy), unsafe.staticFieldOffset(lazy), LazyKt.lazyOf(handler));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on DBHandler itself are found, not inherited ones.
        Field f = DBHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
