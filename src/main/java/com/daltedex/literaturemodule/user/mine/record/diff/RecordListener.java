package com.daltedex.literaturemodule.user.mine.record.diff;

/**
 * Listener for changes to items in the reading-record list.
 */
public interface RecordListener {
    void onDataChanged();

    void onItemChecked(int i, boolean z);

    void onItemDeleted(int i);

    void onItemSelected(int i);

    void onItemUpdated(int i, String str);
}
