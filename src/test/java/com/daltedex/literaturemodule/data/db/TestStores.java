package com.daltedex.literaturemodule.data.db;

import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.objectbox.BoxStore;

/** Opens the module's ObjectBox model in a fresh folder for one test. */
final class TestStores {
    private static final Map<BoxStore, File> DIRS = new HashMap<>();

    static BoxStore open() throws IOException {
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
