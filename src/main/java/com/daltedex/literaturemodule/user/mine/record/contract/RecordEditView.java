/*
 * Callbacks for editing the record list: deletion starting, items being checked, an item being
 * removed and the selection changing.
 */
package com.daltedex.literaturemodule.user.mine.record.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface RecordEditView extends MvpLifecycle {
    void onDeleteStart();

    void onItemChecked(int position, boolean all);

    void onItemRemoved(int position);

    void onSelectionChanged(int position);
}
