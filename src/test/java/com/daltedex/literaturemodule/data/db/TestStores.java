package com.daltedex.literaturemodule.data.db;

import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.objectbox.BoxStore;
import io.objectbox.MemoryBoxStore;

/**
 * Opens the module's ObjectBox model for one test, on ObjectBox's native store or on its in-memory
 * double. The native library is served for Linux x86_64 only (objectbox-linux); no Arm build of it
 * is served, so there the DAO tests run on the double alone.
 */
final class TestStores {
    static final String NATIVE = "native";
    static final String MEMORY = "memory";
    private static final Map<BoxStore, File> DIRS = new HashMap<>();

    /** The stores this machine can run: the double always, the native store where it is served. */
    static List<Object[]> kinds() {
        List<Object[]> kinds = new ArrayList<>();
        kinds.add(new Object[] {MEMORY});
        String arch = System.getProperty("os.arch", "");
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        if (x64 && TestStores.class.getClassLoader().getResource("native/libobjectbox-jni-linux-x64.so") != null) {
            kinds.add(new Object[] {NATIVE});
        }
        return kinds;
    }

    static BoxStore open(String kind) throws IOException {
        if (MEMORY.equals(kind)) {
            return MemoryBoxStore.create(LiteratureObjectBoxModel.createModel());
        }
        File dir = Files.createTempDirectory("objectbox-test").toFile();
        BoxStore store = LiteratureObjectBoxModel.createModel().directory(dir).build();
        DIRS.put(store, dir);
        return store;
    }

    static void close(BoxStore store) {
        store.close();
        File dir = DIRS.remove(store);
        if (dir != null) {
            BoxStore.deleteAllFiles(dir);
            dir.delete();
        }
    }
}
