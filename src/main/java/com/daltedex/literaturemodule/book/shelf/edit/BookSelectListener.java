/*
 * Callback interface that receives the Book chosen during shelf editing.
 */
package com.daltedex.literaturemodule.book.shelf.edit;

import com.daltedex.literaturemodule.data.db.entity.Book;

public interface BookSelectListener {

    void onBookSelected(
            Book book);
}
