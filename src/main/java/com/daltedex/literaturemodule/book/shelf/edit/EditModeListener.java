/*
 * Callback with no arguments that fires when the edit mode changes.
 */
package com.daltedex.literaturemodule.book.shelf.edit;

public interface EditModeListener {

    void onEditModeChanged();
}
