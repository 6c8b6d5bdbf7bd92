/*
 * View contract for the shelf edit screen: it shows the books to edit and leaves edit mode.
 */
package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface ShelfEditView extends MvpView {

    void showEditBooks(List<? extends Book> books);

    void exitEditMode();
}
