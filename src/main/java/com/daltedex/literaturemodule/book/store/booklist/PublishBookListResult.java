/*
 * Gson model whose books list is filled from the "books" JSON array. It is Serializable so it can
 * be put into an Intent or Bundle.
 */
package com.daltedex.literaturemodule.book.store.booklist;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PublishBookListResult implements Serializable {
    @SerializedName("books")
    public List<Book> books;
}
