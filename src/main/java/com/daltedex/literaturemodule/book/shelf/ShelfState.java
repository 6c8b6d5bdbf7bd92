/*
 * Process-wide singleton that shares two LiveData holders, an integer count and a boolean edit
 * flag. The static initializer creates both without a value, so getValue returns null until
 * something sets them.
 */
package com.daltedex.literaturemodule.book.shelf;

import androidx.lifecycle.MutableLiveData;

public final class ShelfState {

    public static final ShelfState INSTANCE;
    private static MutableLiveData<Integer> countLiveData;
    private static MutableLiveData<Boolean> editLiveData;

    private ShelfState() {
    }

    public final MutableLiveData<Integer> getCountLiveData() {
        return countLiveData;
    }

    public final MutableLiveData<Boolean> getEditLiveData() {
        return editLiveData;
    }

    static {
        ShelfState state = new ShelfState();
        INSTANCE = state;
        countLiveData = new MutableLiveData<Integer>();
        editLiveData = new MutableLiveData<Boolean>();
    }
}
