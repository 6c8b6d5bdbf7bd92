/*
 * Listener for record list changes; every callback except onDataChanged is keyed by item position.
 */
package com.daltedex.literaturemodule.user.mine.record.diff;

public interface RecordListener {
    void onDataChanged();

    void onItemChecked(int position, boolean isChecked);

    void onItemDeleted(int position);

    void onItemSelected(int position);

    void onItemUpdated(int position, String title);
}
