/*
 * Builds a DBHandler without running its constructor and fills its store and both DAO fields with
 * a new in-memory store. It then makes the class's lazy instance return that handler. Each call
 * starts from an empty store, so tests call it during setup, before the database is touched.
 */
package com.daltedex.literaturemodule.shorts;

import com.daltedex.literaturemodule.data.db.BookChapterDao;
import com.daltedex.literaturemodule.data.db.DBHandler;
import com.daltedex.literaturemodule.data.db.ShortsDao;
import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import java.lang.reflect.Field;

import io.objectbox.BoxStore;
import io.objectbox.MemoryBoxStore;
import kotlin.LazyKt;
import sun.misc.Unsafe;

/**
 * Puts the app's database (DBHandler.instance) on a fresh in-memory store double, which every
 * machine runs (x86 and Arm), in place of the native store its private constructor opens.
 */
public final class MemoryDb {
    private MemoryDb() {
    }

    public static void install() throws Exception {
        Field uf = Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Unsafe unsafe = (Unsafe) uf.get(null);
        BoxStore store = MemoryBoxStore.create(LiteratureObjectBoxModel.createModel());
        // allocateInstance skips every constructor, so all fields stay null until the set calls
        // below fill them.
        DBHandler handler = (DBHandler) unsafe.allocateInstance(DBHandler.class);
        set(handler, "store", store);
        set(handler, "bookChapterDao", new BookChapterDao(store));
        set(handler, "shortsDao", new ShortsDao(store));
        Field lazy = DBHandler.class.getDeclaredField("instance$delegate");
        // Unsafe writes the static delegate field directly, which works even when that field is
        // final, where Field.set would refuse; lazyOf yields a Lazy that already holds the
        // handler.
        unsafe.putObject(unsafe.staticFieldBase(lazy), unsafe.staticFieldOffset(lazy), LazyKt.lazyOf(handler));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = DBHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
